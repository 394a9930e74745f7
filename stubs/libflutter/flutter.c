/*
 * Stand-in for the Flutter engine's native library: the build compiles it to libflutter.so for
 * this machine, so that MainActivity's System.loadLibrary("flutter") finds a library to load.
 */
int flutter_stand_in_loaded = 1;
