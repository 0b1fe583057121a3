package oracle.jbo.format;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import oracle.jbo.LocaleContext;
import oracle.jbo.common.DefLocaleContext;

/**
 * Formatter for Percentage.
 *
 */

public class DefaultPercentageFormatter extends Formatter 
{
  private LocaleContext _theLocale;
  private NumberFormat _thePercentageFormatHelper;
  
  private void init()
  {
    // Defaults to DefLocaleContext; setLocale swaps the locale and helper together.
    _theLocale = new DefLocaleContext();
    _thePercentageFormatHelper = NumberFormat.getPercentInstance( _theLocale.getLocale() );
  }

  public DefaultPercentageFormatter()
  {
    super();
    init();
  }

  public String format( String defaultFormatStringToUse, Object theValue ) throws FormatErrorException
  {
    Double currencyObject = null;
    // Values are treated as fractions, and the percent instance multiplies by 100. For example,
    // 0.25 becomes "25%" in a US-style locale. Non-numeric strings throw FormatErrorException.
    if( theValue instanceof Double )
    {
      currencyObject = (Double) theValue;
    }
    else if( theValue instanceof BigDecimal )
    {
      BigDecimal bigDecimalVal = (BigDecimal) theValue;
      currencyObject = new Double( bigDecimalVal.doubleValue() );
    }
    else
    {
      // Be generic so that all numbers could be
      // formated ( including Strings that are actually numbers).
      try
      {
        currencyObject = new Double( theValue.toString() );
      }
      catch( NumberFormatException e )
      {
        throw new FormatErrorException( e );
      }      
    }
    return _thePercentageFormatHelper.format( currencyObject );
  }

  public Object parse( String defaultFormatStringToUse, String theValue ) throws ParseException
  {
    // Reverses the scaling, so "25%" parses to 0.25. The whole string must parse; unparsable input
    // or trailing text throws ParseException.
    return parseWhole( theValue );
  }

  public void setLocale( LocaleContext newLocale ) throws UnknownLocaleException
  {
    if( newLocale == null )
      return;
      
    // The helper is rebuilt only for a different LocaleContext object; null is ignored.
    if( _theLocale != newLocale )
    {
      _thePercentageFormatHelper = NumberFormat.getPercentInstance( newLocale.getLocale() );
      _theLocale = newLocale;
    }
  }

  public LocaleContext getLocale()
  {
    return _theLocale;
  }

  public Object parseObject( String s, ParsePosition pos )
  {
    return _thePercentageFormatHelper.parseObject( s, pos );
  }
  
  public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
  {
    return _thePercentageFormatHelper.format( obj, toAppendTo, pos );
  }
}
