/*
 * Bundles an app name, version, message and stack trace as text for one error report, all set
 * through the constructor.
 */
package nl.sybelix.common.api.models;

public class ExceptionModel {

    public String appname;
    public String version;
    public String message;
    public String stacktrace;

    public ExceptionModel(String appname, String version, String message, String stacktrace) {
        this.appname = appname;
        this.version = version;
        this.message = message;
        this.stacktrace = stacktrace;
    }
}
