/*
 * Replaces the shadow's showDialog and removeDialog with calls into the real Activity methods
 * through Robolectric's reflector, so the framework's managed-dialog handling runs as it would on
 * a device.
 */
package com.brireno.carinsuranceclaim;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity prepares a managed dialog only when it creates it and keeps it out of the
 * saved state; this shadow lets Android's own showDialog and removeDialog run, so each show
 * prepares the dialog again and a recreated activity restores it. robolectric.properties sets it
 * for every test.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Framework
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
