package oracle.jbo;

public interface ApplicationPoolSvcMsgContext
{
}
