package com.evtalor.tv.media;

import android.view.View;

import g0.O_2;
import g0.Z_2;

import n0.B_2;

/**
 * The type expected in target depends on mode. A mismatched pairing is not caught at construction
 * and throws ClassCastException only when the view is clicked.
 */
public final class MediaPlayerControlClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public MediaPlayerControlClickListener(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MediaPlayerActivity.onSettingsButtonClick((MediaPlayerActivity) this.target, view);
                return;
            case 1:
                r1.s_2 seekController = (r1.s_2) this.target;
                // Passes the negation of y0 to o, so each click inverts it.
                seekController.o(!seekController.y0);
                return;
            case 2:
                r1.s_2 seekController2 = ((r1.g_2) this.target).d;
                O_2 player = seekController2.w0;
                // Acts only when w0 is set and c(29) returns true. Otherwise the click is ignored
                // and s stays open.
                if (player != null && ((g0.e_2) player).c(29)) {
                    Z_2 parameters = ((B_2) seekController2.w0).F();
                    O_2 player2 = seekController2.w0;
                    C0.n_2 trackParameters = (C0.n_2) parameters;
                    // Throws NullPointerException here if F() returned null, before any builder
                    // exists.
                    trackParameters.getClass();
                    C0.m_2 builder = new C0.m_2(trackParameters);
                    builder.b(1);
                    builder.i(1, false);
                    ((B_2) player2).U(builder.a());
                    // Of the two parameter branches, only this one writes entry 1 of m.b before
                    // dismissing.
                    seekController2.m.b[1] = seekController2.getResources().getString(2131886183);
                    seekController2.s.dismiss();
                    return;
                }
                return;
            case 3:
                r1.m_2 holder = (r1.m_2) this.target;
                int bindingAdapterPosition = holder.getBindingAdapterPosition();
                r1.s_2 seekController3 = holder.d;
                View view2 = seekController3.K;
                // Positions 0 and 1 pass n or q to e, anchored on K. Any other position, including
                // a negative one, only dismisses s.
                if (bindingAdapterPosition == 0) {
                    // Throws NullPointerException at once if K is null.
                    view2.getClass();
                    seekController3.e(seekController3.n, view2);
                    return;
                } else if (bindingAdapterPosition == 1) {
                    view2.getClass();
                    seekController3.e(seekController3.q, view2);
                    return;
                } else {
                    seekController3.s.dismiss();
                    return;
                }
            case 4:
                r1.s_2 seekController4 = ((r1.g_2) this.target).d;
                O_2 player3 = seekController4.w0;
                // Same guard as mode 2; without it the click does nothing.
                if (player3 != null && ((g0.e_2) player3).c(29)) {
                    Z_2 parameters2 = ((B_2) seekController4.w0).F();
                    O_2 player4 = seekController4.w0;
                    C0.n_2 trackParameters2 = (C0.n_2) parameters2;
                    trackParameters2.getClass();
                    C0.m_2 builder2 = new C0.m_2(trackParameters2);
                    builder2.b(3);
                    builder2.d();
                    builder2.f();
                    builder2.h();
                    ((B_2) player4).U(builder2.a());
                    seekController4.s.dismiss();
                    return;
                }
                return;
            default:
                r1.x_2 controller = (r1.x_2) this.target;
                controller.g();
                // g() has already run for every view. Only these two ids also call start on q or
                // r.
                if (view.getId() == 2131427581) {
                    controller.q.start();
                    return;
                } else if (view.getId() == 2131427580) {
                    controller.r.start();
                    return;
                } else {
                    return;
                }
        }
    }
}
