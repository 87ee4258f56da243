package com.ro.lib.localization.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The example web application: an embedded Tomcat serving src/test/webapp, with ExampleConfig as
 * its root Spring context. The port is the system property "port" (default 8080).
 */
public class ExampleApplication {
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).getServer().await();
    }

    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
        context.setParentClassLoader(ExampleApplication.class.getClassLoader());
        // Dependencies' manifests name jars that Maven does not download.
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(ExampleConfig.class);
        context.addServletContainerInitializer(
                (classes, servletContext) -> servletContext.addListener(new ContextLoaderListener(spring)), null);
        tomcat.start();
        return tomcat;
    }
}
