package oracle.jbo;

/**
 * The display hints of an attribute (label, tooltip, format, control type, size), resolved for a
 * locale.
 */
public interface AttributeHints
{
}
