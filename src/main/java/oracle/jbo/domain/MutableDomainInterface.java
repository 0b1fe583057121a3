package oracle.jbo.domain;

/**
 * A domain whose value can be changed in place.
 */
public interface MutableDomainInterface extends DomainInterface
{
}
