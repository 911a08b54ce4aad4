/*
 * Extends Pwm with an abstract open and redeclares close as abstract; the getName default throws
 * RuntimeException.
 */
package com.google.android.things.userdriver.pio;

import com.google.android.things.pio.Pwm;

public interface PwmDriver extends Pwm {

    void open();

    @Override
    public default String getName() {
        throw new RuntimeException("Stub!");
    }

    @Override
    void close();
}
