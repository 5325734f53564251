/*
 * Holds a fixed table of countries and, on first request, turns it into one shared unmodifiable
 * list of CountryInfo values whose toString is the spinner label.
 */
package cell411.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A country with its ISO code and international dialing code (e.g. "US", "+1"). */
public class CountryInfo {
  /**
   * Each row is "iso,name,dialingCode", so a name containing a comma would shift the fields. Codes
   * can repeat: CA and US both use +1.
   */
  private static final String[] DATA = {
    "AR,Argentina,+54", "AU,Australia,+61", "AT,Austria,+43", "BE,Belgium,+32", "BR,Brazil,+55",
    "CA,Canada,+1", "CL,Chile,+56", "CN,China,+86", "CO,Colombia,+57", "CZ,Czechia,+420",
    "DK,Denmark,+45", "EG,Egypt,+20", "FI,Finland,+358", "FR,France,+33", "DE,Germany,+49",
    "GH,Ghana,+233", "GR,Greece,+30", "HK,Hong Kong,+852", "HU,Hungary,+36", "IN,India,+91",
    "ID,Indonesia,+62", "IE,Ireland,+353", "IL,Israel,+972", "IT,Italy,+39", "JP,Japan,+81",
    "KE,Kenya,+254", "KR,South Korea,+82", "MY,Malaysia,+60", "MX,Mexico,+52", "NL,Netherlands,+31",
    "NZ,New Zealand,+64", "NG,Nigeria,+234", "NO,Norway,+47", "PK,Pakistan,+92", "PE,Peru,+51",
    "PH,Philippines,+63", "PL,Poland,+48", "PT,Portugal,+351", "RO,Romania,+40", "SA,Saudi Arabia,+966",
    "SG,Singapore,+65", "ZA,South Africa,+27", "ES,Spain,+34", "SE,Sweden,+46", "CH,Switzerland,+41",
    "TH,Thailand,+66", "TR,Turkey,+90", "UA,Ukraine,+380", "AE,United Arab Emirates,+971",
    "GB,United Kingdom,+44", "US,United States,+1", "VN,Vietnam,+84",
  };
  private static List<CountryInfo> smAll;

  public final String iso;
  public final String name;
  public final String dialingCode;

  public CountryInfo(String iso, String name, String dialingCode) {
    this.iso = iso;
    this.name = name;
    this.dialingCode = dialingCode;
  }

  /** Every known country, by name. */
  public static synchronized List<CountryInfo> getAll() {
    // Built once under the class lock, and later calls return the same list.
    if (smAll == null) {
      List<CountryInfo> all = new ArrayList<>();
      for (String row : DATA) {
        // "US,United States,+1" gives iso "US", name "United States" and dialingCode "+1". The
        // list keeps DATA's order.
        String[] f = row.split(",");
        all.add(new CountryInfo(f[0], f[1], f[2]));
      }
      // Read-only, so callers sharing it cannot change it for each other.
      smAll = Collections.unmodifiableList(all);
    }
    return smAll;
  }

  /** Spinner text, e.g. "United States (+1)". */
  @Override
  public String toString() {
    return name + " (" + dialingCode + ")";
  }
}
