<%-- The example's page: a feature filled from the request's parameters, shown through the library's tag. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="loc" uri="http://ro.com/lib/localization" %>
<jsp:useBean id="feature" class="com.ro.lib.content.entity.FeatureEntity"/>
<jsp:setProperty name="feature" property="*"/>
<html>
<body>
<p id="name"><loc:localize bean="${feature}" property="name"/></p>
<p id="short"><loc:localize bean="${feature}" property="name" maxLength="10"/></p>
<p id="var"><loc:localize bean="${feature}" property="name" var="raw"/>${raw}</p>
<p id="description"><loc:localize bean="${feature}" property="description"/></p>
</body>
</html>
