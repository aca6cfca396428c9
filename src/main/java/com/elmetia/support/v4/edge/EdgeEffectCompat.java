/*
 * Wraps an opaque edge-effect object behind a static strategy interface, so callers get one API
 * for sizing, pulling, releasing and drawing the overscroll glow. Each instance creates its object
 * through the shared impl and hands that object back on every call. With the base impl installed,
 * the object is null, setSize and finish do nothing, isFinished always reports true, and onPull,
 * release and draw always return false.
 */
package com.elmetia.support.v4.edge;

import android.content.Context;
import android.graphics.Canvas;

/**
 * 处理边条滑动线
 */
public class EdgeEffectCompat {

    /**
     * Opaque handle returned by impl.createEdgeEffect; it may be null and is only ever read back
     * by impl.
     */
    private Object edgeEffect;
    /**
     * Shared by all instances and fixed when the class loads, so every wrapper uses the same
     * strategy.
     */
    private static final EdgeEffectImpl impl = new EdgeEffectImplBase();

    public EdgeEffectCompat(Context context) {
        edgeEffect = impl.createEdgeEffect(context);
    }

    public void setSize(int width, int height) {
        impl.setSize(edgeEffect, width, height);
    }

    public boolean isFinished() {
        return impl.isFinished(edgeEffect);
    }

    public void finish() {
        impl.finish(edgeEffect);

    }

    public boolean onPull(float deltaDistance) {
        return impl.onPull(edgeEffect, deltaDistance);
    }

    public boolean release() {
        return impl.release(edgeEffect);
    }

    public boolean draw(Canvas canvas) {
        return impl.draw(edgeEffect, canvas);
    }

    /**
     * Every method except createEdgeEffect takes the handle that createEdgeEffect produced, so an
     * implementation keeps no per-instance state of its own.
     */
    interface EdgeEffectImpl {
        public Object createEdgeEffect(Context context);

        public void setSize(Object edgeEffect, int width, int height);

        public boolean isFinished(Object edgeEffect);

        public void finish(Object edgeEffect);

        public boolean onPull(Object edgeEffect, float deltaDistance);

        public boolean release(Object edgeEffect);

        public boolean draw(Object edgeEffect, Canvas canvas);
    }

    static class EdgeEffectImplBase implements EdgeEffectImpl {

        @Override
        public Object createEdgeEffect(Context context) {
            return null;
        }

        @Override
        public void setSize(Object edgeEffect, int width, int height) {
        }

        @Override
        public boolean isFinished(Object edgeEffect) {
            return true;
        }

        @Override
        public void finish(Object edgeEffect) {
        }

        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) {
            return false;
        }

        @Override
        public boolean release(Object edgeEffect) {
            return false;
        }

        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            return false;
        }

    }
}
