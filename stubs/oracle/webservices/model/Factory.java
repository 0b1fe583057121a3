// Stand-in for the web-service model's Factory (the outside web-services model library); the
// callers only hand it on to serializers.
package oracle.webservices.model;

public interface Factory
{
}
