package oracle.jbo.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import oracle.jbo.LocaleContext;
import oracle.jbo.common.DefLocaleContext;

/**
 * Formatter for Currency.
 *
 */

public class DefaultCurrencyFormatter extends Formatter 
{
  private LocaleContext _theLocale;
  private NumberFormat _theCurrencyFormatHelper;
  
  /**
   * Each new formatter starts from a default DefLocaleContext; setLocale later replaces the locale
   * and helper together.
   */
  private void init()
  {
    _theLocale = new DefLocaleContext();
    _theCurrencyFormatHelper = NumberFormat.getCurrencyInstance( _theLocale.getLocale() );
  }

  public DefaultCurrencyFormatter()
  {
    super();
    init();
  }

  public String format( String defaultFormatStringToUse, Object theValue ) throws FormatErrorException
  {
    Double currencyObject = null;
    // Double and BigDecimal are formatted as doubles. Anything else goes through toString(), so a
    // non-numeric string throws FormatErrorException and null throws NullPointerException.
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
    return _theCurrencyFormatHelper.format( currencyObject );
  }

  public Object parse( String defaultFormatStringToUse, String theValue ) throws ParseException
  {
    // Parsing starts at index 0 and must consume the whole string; unparsable input or trailing
    // text throws ParseException.
    return parseWhole( theValue );
  }

  public void setLocale( LocaleContext newLocale ) throws UnknownLocaleException
  {
    if( newLocale == null )
      return;
      
    // Reference comparison: the helper is rebuilt only for a different LocaleContext object, and
    // null keeps the current one.
    if( _theLocale != newLocale )
    {
      _theCurrencyFormatHelper = NumberFormat.getCurrencyInstance( newLocale.getLocale() );
      _theLocale = newLocale;
    }
  }

  public LocaleContext getLocale()
  {
    return _theLocale;
  }

  public Object parseObject( String s, ParsePosition pos )
  {
    return _theCurrencyFormatHelper.parseObject( s, pos );
  }
  
  public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
  {
    return _theCurrencyFormatHelper.format( obj, toAppendTo, pos );
  }

  public String getDefaultFormatString()
  {
    String str = "";
    // Falls back to an empty pattern when the currency instance is not a DecimalFormat.
    if( _theCurrencyFormatHelper instanceof DecimalFormat )
      str = ((DecimalFormat)_theCurrencyFormatHelper).toLocalizedPattern();
    return str;
  }
}
