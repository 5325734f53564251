package cell411.ui;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import cell411.model.CountryInfo;
import cell411.utils.func.Func1;

import com.melnedor.cell411.R;

import java.util.List;
import java.util.Locale;

public final class Cell411GuiUtils {
  private Cell411GuiUtils() {
  }

  /** Shows html in the view; each link becomes the clickable span spanFor makes from it. */
  public static void setTextViewHTML(TextView view, String html, Func1<ClickableSpan, URLSpan> spanFor) {
    SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
      text.setSpan(spanFor.apply(link), text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
      text.removeSpan(link);
    }
    view.setText(text);
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Fills the country-code spinner R.id.sp_country_code found in root (null: the activity) with
   * every country, selecting iso (null: the device's country). Without such a view the spinner
   * is made here and not shown.
   */
  public static Spinner createCCSpinner(Activity activity, View root, String iso) {
    Spinner spinner = root != null ? root.findViewById(R.id.sp_country_code) : activity.findViewById(R.id.sp_country_code);
    if (spinner == null)
      spinner = new Spinner(activity);
    List<CountryInfo> countries = CountryInfo.getAll();
    ArrayAdapter<CountryInfo> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, countries);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    String wanted = iso != null ? iso : Locale.getDefault().getCountry();
    for (int i = 0; i < countries.size(); i++)
      if (countries.get(i).iso.equalsIgnoreCase(wanted))
        spinner.setSelection(i);
    return spinner;
  }
}
