// Stand-in for RootEncoder's OpenGlView: the camera preview SurfaceView. Its holder always offers a surface (the
// view's own when the platform gives none, as on a host without a display).
package com.pedro.library.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

public class OpenGlView extends SurfaceView {
  private SurfaceHolder mHolder;
  private Surface mOwnSurface;

  public OpenGlView(Context context) {
    super(context);
  }

  @Override
  public SurfaceHolder getHolder() {
    if (mHolder == null) {
      SurfaceHolder platform = super.getHolder();
      mHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
          new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
            if (method.getName().equals("getSurface")) {
              Surface s = platform.getSurface();
              if (s != null)
                return s;
              if (mOwnSurface == null)
                mOwnSurface = new Surface(new SurfaceTexture(0));
              return mOwnSurface;
            }
            return method.invoke(platform, args);
          });
    }
    return mHolder;
  }
}
