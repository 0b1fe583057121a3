// Stand-in for the web-service model's Operation (the outside web-services model library): holds
// the operation, input and output names and the extensions of a binding operation read by WSDL4J.
package oracle.webservices.model;

import javax.wsdl.BindingOperation;

public class Operation extends Component
{
  private String mOperationName;

  private String mInputName;

  private String mOutputName;

  public Operation(BindingOperation operation)
  {
    mOperationName = operation.getName();
    mInputName = (operation.getBindingInput() != null) ? operation.getBindingInput().getName() : null;
    mOutputName = (operation.getBindingOutput() != null) ? operation.getBindingOutput().getName() : null;
  }

  public String getOperationName()
  {
    return mOperationName;
  }

  public String getInputName()
  {
    return mInputName;
  }

  public String getOutputName()
  {
    return mOutputName;
  }
}
