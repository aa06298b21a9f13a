/*
 * Stand-in for the local cryptographic device's native JNI library "device",
 * which cannot be had here. It exists only so that System.loadLibrary("device")
 * finds a library; it implements no device function and holds no native methods.
 */
const char *device_stub_version(void)
{
    return "device stand-in 1.0";
}
