package oracle.jbo.client.remote;

import oracle.jbo.Key;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.TypeFactory;

/**
 * Key built from filter params, which may be plain values or {name, value} pairs.
 */
public class RowFilterKey
{
	private Key mKey;

	private boolean mIsNameValuePairs;

	private Object mValues[];

	private void initFields()
	{
		mIsNameValuePairs = false;
	}

	/**
	 * If any param is an Object[], all params are treated as {name, value} pairs.
	 */
	public RowFilterKey(Object values[])
	{
		initFields();
		// save the raw params
		mValues = values;

		// check for name value pairs
		if (mValues != null)
		{
			// run through the params to see if they are name value pairs.
			for (int i = 0; i < mValues.length; i++)
			{
				// if not a param it must be a named array: {name, value}
				if (mValues[i] != null && mValues[i] instanceof Object[])
				{
					// One pair is enough to switch the mode for the whole array.
					mIsNameValuePairs = true;
					break;
				}
			}
			if (mIsNameValuePairs)
			{
				// strip the names
				Object data[] = new Object[mValues.length];
				for (int i = 0; i < mValues.length; i++)
				{
					// In pair mode a plain, non-array value becomes null in the key; a pair needs
					// at least two elements.
					if (mValues[i] instanceof Object[])
					{
						Object[] pair = (Object[]) mValues[i];
						data[i] = pair != null ? pair[1] : null;
					}
				}
				values = data;
			}
		}
		// the key is the full set of data passed in less the name.
		mKey = new Key(values);
	}

	public Key getKey()
	{
		return mKey;
	}

	public boolean isNull()
	{
		return mKey.isNull();
	}
	
	public int getParamLength()
	{
		return mValues != null ? mValues.length : 0;
	}

	/**
	 * Get the params filtered to remove the names.
	 */
	public Object[] getParamValues()
	{
		// Pair mode returns the stripped key values; otherwise the raw array itself.
		return !mIsNameValuePairs ? mValues : mKey.getKeyValues();
	}

	/**
	 * Get the raw params which may include name value pairs.
	 */
	public Object[] getWhereClauseParams()
	{
		return mValues;
	}
	
	/**
	  * Check of param values qualify. When paramValues are arrays of length 2 containing 
	  * name value pairs, these are stripped.
	  * @param values object array of param values.
	  * @return true when we qualify.
	  */
	public boolean paramQualifies(Object[] values)
	{
		// Both null qualify; otherwise lengths must match and each element must satisfy
		// TypeFactory.checkEquals.
		Object[] curKeyVals = getParamValues();
		if (values == null && curKeyVals == null)
		{
			return true;
		}
		else if (values != null && curKeyVals != null)
		{
			final int alen = values.length;
			if (alen == curKeyVals.length)
			{
				for (int i = alen - 1; i >= 0; --i)
				{
					if (!(TypeFactory.checkEquals(curKeyVals[i],	values[i])))
					{
						return  false;
					}
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Get the length of the rowInitValues array.
	 */
	public int getRowInitLength()
	{
		return getParamLength();
	}

	/**
	 * Get a list of the values to be used on row init.
	 */
	public Object[] getRowInitValues()
	{
		// get the filtered param values
		Object[] initValues = getParamValues();
		
		if (initValues == null)
		{
			return null;
		}

		// NullValue entries are replaced in the array getParamValues returns, which without pairs
		// is mValues itself, so the raw params change too.
		for (int i = 0; i < initValues.length; i++)
		{
			// map from jbo null to java null
			if (initValues[i] instanceof NullValue)
			{
				initValues[i] = null;
			}
		}
		return initValues;
	}
	
	public int hashCode()
	{
		return mKey.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj != null)
		{
			// A null key equals only another RowFilterKey with a null key whose params match
			// element by element.
			if (isNull())
			{
				if (obj instanceof RowFilterKey)
				{
					if (paramQualifies(((RowFilterKey)obj).getParamValues()))
					{
						return ((RowFilterKey)obj).isNull();
					}
				}					
			}
			else if (obj instanceof RowFilterKey)
			{
				return mKey.equals(((RowFilterKey)obj).getKey());
			}
		}
		return false;		
	}
	
	public String toString()
	{
		return mKey.toString();
	}
}
