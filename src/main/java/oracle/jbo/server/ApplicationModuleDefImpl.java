package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.common.JBOClass;
import oracle.jbo.mom.xml.DefElement;

/**
 * The definition of an application module, loaded from the root element of its XML document
 * (package.Name from /package/Name.xml on the class path):
 * <pre>
 *   &lt;AppModule Name="DeptModule" ClearCacheOnCommit="false" RequeryOnCommit="true"&gt;
 *     &lt;ViewUsage Name="Depts" ViewObjectName="model.DeptView"/&gt;
 *     &lt;ViewUsage Name="Emps" ViewObjectName="model.EmpView"/&gt;
 *     &lt;ViewLinkUsage Name="DeptEmps" ViewLinkObjectName="model.DeptEmpLink"
 *                    SrcViewUsageName="Depts" DstViewUsageName="Emps"/&gt;
 *     &lt;AppModuleUsage Name="Nested" FullName="model.OtherModule"/&gt;
 *   &lt;/AppModule&gt;
 * </pre>
 * The module holds one view object per ViewUsage, one nested module per AppModuleUsage and one
 * view link per ViewLinkUsage (between the view objects of the usages named, which may be paths
 * into nested modules), created in that order. ComponentClass names a subclass of
 * ApplicationModuleImpl; ClearCacheOnCommit (default false) and ClearCacheOnRollback (default
 * true) tell whether the entity caches are emptied when the transaction ends; RequeryOnCommit
 * whether the view objects query again after a commit; TransactionShared whether the sessions
 * share one transaction. Properties are NamedData children, variables Variable children.
 */
public class ApplicationModuleDefImpl extends DefObject
{
  private static Class applicationModuleDefImplClass;

  private boolean mClearCacheOnCommit;
  private boolean mClearCacheOnRollback = true;
  private boolean mRequeryOnCommit;
  private boolean mTransactionShared;
  /** String[] { usage name, view definition } */
  private ArrayList mViewUsages = new ArrayList();
  /** String[] { usage name, view link definition, source usage, destination usage } */
  private ArrayList mViewLinkUsages = new ArrayList();
  /** String[] { usage name, module definition } */
  private ArrayList mAppModuleUsages = new ArrayList();

  public ApplicationModuleDefImpl()
  {
  }

  public static ApplicationModuleDefImpl findDefObject(String pkgDotName)
  {
    return (ApplicationModuleDefImpl)MetaObjectManager.findMetaObject(pkgDotName, 1,
      applicationModuleDefImplClass != null ? applicationModuleDefImplClass :
      (applicationModuleDefImplClass =
         ViewDefImpl.classForName("oracle.jbo.server.ApplicationModuleDefImpl")), true);
  }

  /**
   * DefClass names a subclass of this definition class; any failure to load becomes
   * PersistenceException 26000 with the cause in its details.
   */
  static ApplicationModuleDefImpl loadFromXML(DefElement elem)
  {
    try
    {
      ApplicationModuleDefImpl def;
      String defClass = elem.readString("DefClass");
      if (defClass != null)
        def = (ApplicationModuleDefImpl)JBOClass.findCustomClass(defClass,
                ApplicationModuleDefImpl.class).newInstance();
      else
        def = new ApplicationModuleDefImpl();
      def.load(elem);
      return def;
    }
    catch (Exception e)
    {
      throw loadFailure(e);
    }
  }

  private void load(DefElement elem)
  {
    setName(elem.readString("Name"));
    String s = elem.readString("ComponentClass");
    if (s != null)
      mComponentClass = JBOClass.findCustomClass(s, ApplicationModuleImpl.class);
    setComponentInterfaceName(elem.readString("ComponentInterface"));
    setClientProxyClassName(elem.readString("ClientProxyName"));
    setMessageBundleClass(elem.readClassName("MsgBundleClass"));
    mClearCacheOnCommit = elem.readBoolean("ClearCacheOnCommit");
    s = elem.readString("ClearCacheOnRollback");
    mClearCacheOnRollback = (s == null) || elem.readBoolean("ClearCacheOnRollback");
    mRequeryOnCommit = elem.readBoolean("RequeryOnCommit");
    mTransactionShared = elem.readBoolean("TransactionShared");
    loadProperties(elem);

    ArrayList list = elem.getChildrenList("ViewUsage");
    for (int i = 0; i < list.size(); i++)
    {
      DefElement usage = (DefElement)list.get(i);
      mViewUsages.add(new String[] { usage.readString("Name"), usage.readString("ViewObjectName") });
    }
    list = elem.getChildrenList("ViewLinkUsage");
    for (int i = 0; i < list.size(); i++)
    {
      DefElement usage = (DefElement)list.get(i);
      mViewLinkUsages.add(new String[] { usage.readString("Name"), usage.readString("ViewLinkObjectName"),
                                         usage.readString("SrcViewUsageName"),
                                         usage.readString("DstViewUsageName") });
    }
    list = elem.getChildrenList("AppModuleUsage");
    for (int i = 0; i < list.size(); i++)
    {
      DefElement usage = (DefElement)list.get(i);
      mAppModuleUsages.add(new String[] { usage.readString("Name"), usage.readString("FullName") });
    }
    loadVariables(elem);
  }

  /**
   * The class of the modules made from this definition: ApplicationModuleImpl unless
   * ComponentClass names a subclass.
   */
  public Class getComponentClass()
  {
    return (mComponentClass != null) ? mComponentClass : ApplicationModuleImpl.class;
  }

  public boolean isClearCacheOnCommit()
  {
    return mClearCacheOnCommit;
  }

  public boolean isClearCacheOnRollback()
  {
    return mClearCacheOnRollback;
  }

  public boolean isRequeryOnCommit()
  {
    return mRequeryOnCommit;
  }

  public boolean isTransactionShared()
  {
    return mTransactionShared;
  }

  ArrayList getViewUsages()
  {
    return mViewUsages;
  }

  ArrayList getViewLinkUsages()
  {
    return mViewLinkUsages;
  }

  ArrayList getAppModuleUsages()
  {
    return mAppModuleUsages;
  }
}
