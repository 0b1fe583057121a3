/*
 * The contract that every validator run by RulesBeanUtils.validate implements.
 */
package oracle.jbo.rules;

/**
 * A rule that a new attribute value must pass. A failing value makes validate throw.
 */
public interface JboValidatorInterface
{
  void validate(JboValidatorContext ctx);
}
