// Stand-in: a Robolectric shadow of libcore.io.Linux (what android.system.Os calls) that gives
// dup(2) as a device has it. Robolectric leaves Os.dup unimplemented (it returns null), so
// ExifInterface(FileDescriptor), which reads a picked image through a duplicate of its descriptor,
// fails on the JVM. Here the duplicate is a new descriptor opened on /proc/self/fd/<n> (Linux).
// The rest is Robolectric's own ShadowLinux. Registered for the tests and the start in
// src/test/resources/robolectric.properties.
package host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DeviceFdShadow extends ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // Unlike dup(2), whose copy shares the file offset, this returns a separate read-only
            // open of the file, starting at offset 0.
            return new FileInputStream("/proc/self/fd/" + field.getInt(fd)).getFD();
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new ErrnoException("dup", OsConstants.EBADF);
        }
    }
}
