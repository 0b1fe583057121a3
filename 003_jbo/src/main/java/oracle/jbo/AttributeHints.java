package oracle.jbo;

import oracle.jbo.format.Formatter;

/**
 * The display hints of an attribute (label, tooltip, format, control type, size), resolved for a
 * locale.
 */
public interface AttributeHints
{
  String getLabel(LocaleContext locale);

  String getTooltip(LocaleContext locale);

  String getDisplayHint(LocaleContext locale);

  int getControlType(LocaleContext locale);

  int getDisplayWidth(LocaleContext locale);

  int getDisplayHeight(LocaleContext locale);

  String getHint(LocaleContext locale, String hintName);

  String getLocaleName(LocaleContext locale, String name);

  String getFormat(LocaleContext locale);

  String getFormatterClassName(LocaleContext locale);

  Formatter getFormatter(LocaleContext locale);

  boolean hasFormatInformation(LocaleContext locale);

  String getFormattedAttribute(AttributeList row, LocaleContext locale);

  Object parseFormattedAttribute(String text, LocaleContext locale);

  boolean displayInShortForm(LocaleContext locale);
}
