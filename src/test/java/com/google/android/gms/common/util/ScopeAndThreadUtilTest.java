/*
 * Robolectric tests of the expected results of zzv.zzc and zzy.zzas. The first test checks that
 * the scope URIs come back in the set's iteration order and that a null set raises
 * NullPointerException with a fixed message. The second test checks that zzy.zzas answers true on
 * the test's main thread and false on a thread started by NativeActivityTest.offMainThread.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.common.api.Scope;
import com.valvirio.kenja.NativeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScopeAndThreadUtilTest {

    @Test
    public void scopeUrisFollowTheSetOrderAndANullSetThrows() {
        // A LinkedHashSet fixes the iteration order (b before a), so the expected array checks
        // that order is kept rather than sorted.
        Set<Scope> scopes = new LinkedHashSet<Scope>();
        scopes.add(new Scope("https://example.test/b"));
        scopes.add(new Scope("https://example.test/a"));
        assertArrayEquals(new String[] {"https://example.test/b", "https://example.test/a"}, zzv.zzc(scopes));
        try {
            zzv.zzc(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("scopes can't be null.", e.getMessage());
        }
    }

    @Test
    public void mainThreadCheckIsTrueOnTheMainLooperOnly() throws Exception {
        assertTrue(zzy.zzas());
        // offMainThread blocks until the other thread returns, so the false it returns is that
        // thread's answer.
        assertFalse(NativeActivityTest.offMainThread(zzy::zzas));
    }
}
