package oracle.jbo.domain;

/**
 * The value of a named where-clause parameter that is skipped: it writes nothing into the
 * row set's parameters.
 */
public class WhereClauseParamNoValue
{
}
