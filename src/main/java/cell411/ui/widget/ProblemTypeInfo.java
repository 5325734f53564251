package cell411.ui.widget;

import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import cell411.enums.ProblemType;
import cell411.ui.base.BaseApp;

import com.melnedor.cell411.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Colour and drawables of a problem type, found by name in R: BrokenCar → alert_background_broken_car,
 * bg_alert_broken_car_icon, alert_head_broken_car (with the "general" ones as fallback).
 */
public final class ProblemTypeInfo {
  private static final Map<ProblemType, ProblemTypeInfo> smInfos = new EnumMap<>(ProblemType.class);
  private final int mColorRes;
  private final int mBGDrawable;
  private final int mImageRes;

  private ProblemTypeInfo(ProblemType type) {
    String name = type.name().replaceAll("(?<=[a-z])(?=[A-Z])", "_").toLowerCase(java.util.Locale.ROOT);
    mColorRes = res(R.color.class, "alert_background_" + name, "alert_" + name, "alert_background_general");
    mBGDrawable = res(R.drawable.class, "bg_alert_" + name + "_icon", "bg_alert_general_icon");
    mImageRes = res(R.drawable.class, "alert_head_" + name, "alert_head_general");
  }

  private static int res(Class<?> type, String... names) {
    for (String name : names) {
      try {
        return type.getField(name).getInt(null);
      } catch (ReflectiveOperationException ignored) {
      }
    }
    return 0;
  }

  /** Null for a null type. */
  public static synchronized ProblemTypeInfo valueOf(ProblemType type) {
    return type == null ? null : smInfos.computeIfAbsent(type, ProblemTypeInfo::new);
  }

  public static ProblemTypeInfo valueOf(int ordinal) {
    ProblemType[] types = ProblemType.values();
    return ordinal >= 0 && ordinal < types.length ? valueOf(types[ordinal]) : null;
  }

  /** A colour value (grey when the colour resource is missing). */
  public int getBackgroundColor() {
    try {
      return ContextCompat.getColor(BaseApp.req(), mColorRes);
    } catch (Resources.NotFoundException e) {
      return 0xFF757575;
    }
  }

  public int getBGDrawable() {
    return mBGDrawable;
  }

  public int getImageRes() {
    return mImageRes;
  }
}
