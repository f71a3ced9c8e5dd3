/*
 * native-lib: the native half of se.jalnobex.espressolog.android.NativeHelper.
 *
 * Decodes the eTemp thermometer's notifications and reads (ThermometerService) and gives the boiling
 * point of water at an altitude (LocationHelper). All multi-byte values are little-endian, as GATT
 * values are. Byte layouts:
 *   temperature (DATA_0 notification): bytes 0-3 unsigned thermistor resistance in 0.01 ohm
 *   accelerometer (DATA_1 notification) and tap (TX notification): bytes 0-5 signed x, y, z
 *                  accelerations in the sensor's raw counts (only their ratios are used)
 *   battery (BATT_0 read): bytes 0-1 unsigned cell voltage in millivolts
 * Missing bytes of a short value read as 0.
 *
 * getCoefficients and processTxData have no callers in the app and no code here.
 */
#include <jni.h>
#include <float.h>
#include <math.h>

/* Thermometer.getCoefficients() marks a coefficient that is not stored with Float.MAX_VALUE */
#define COEFFICIENT_NOT_SET FLT_MAX

/* A lithium coin cell: 3.0 V full, 2.0 V empty, charge linear in between */
#define BATTERY_FULL_VOLTS  3.0f
#define BATTERY_EMPTY_VOLTS 2.0f

#define KELVIN_OFFSET 273.15

static const char *TAP_DESCRIPTIONS[] = {"none", "+X", "-X", "+Y", "-Y", "+Z", "-Z"};

/* Copies up to count bytes of a Java byte[] into out; bytes beyond its length are 0 */
static void readBytes(JNIEnv *env, jbyteArray data, jbyte *out, jsize count) {
    jsize length = (*env)->GetArrayLength(env, data);
    for (jsize i = 0; i < count; i++) {
        out[i] = 0;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length < count ? length : count, out);
}

static unsigned int unsignedLE(const jbyte *bytes, int count) {
    unsigned int value = 0;
    for (int i = count - 1; i >= 0; i--) {
        value = (value << 8) | (unsigned char) bytes[i];
    }
    return value;
}

static short signed16LE(const jbyte *bytes) {
    return (short) unsignedLE(bytes, 2);
}

static jfloatArray newFloatArray(JNIEnv *env, const jfloat *values, jsize count) {
    jfloatArray result = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, result, 0, count, values);
    return result;
}

/* x, y, z accelerations of a 6-byte accelerometer value */
static void readAxes(JNIEnv *env, jbyteArray data, double axes[3]) {
    jbyte bytes[6];
    readBytes(env, data, bytes, 6);
    for (int i = 0; i < 3; i++) {
        axes[i] = signed16LE(bytes + 2 * i);
    }
}

/*
 * [temperature in degrees Celsius, thermistor resistance in ohm]. The temperature follows the
 * Steinhart-Hart equation with the four coefficients A-D of the thermistor's properties file:
 *   1 / T = A + B ln(R) + C ln(R)^2 + D ln(R)^3   (T in kelvin, R in ohm)
 * A D that is not set leaves out its term; without A, B and C (no file) the temperature is NaN.
 */
JNIEXPORT jfloatArray JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_processTemperatureData(JNIEnv *env, jclass clazz,
        jbyteArray temperatureData, jfloatArray coefficients) {
    jbyte bytes[4];
    readBytes(env, temperatureData, bytes, 4);
    double resistance = unsignedLE(bytes, 4) / 100.0;
    double temperature = NAN;

    if (coefficients != NULL && (*env)->GetArrayLength(env, coefficients) >= 4) {
        jfloat c[4];
        (*env)->GetFloatArrayRegion(env, coefficients, 0, 4, c);
        if (c[0] != COEFFICIENT_NOT_SET && c[1] != COEFFICIENT_NOT_SET && c[2] != COEFFICIENT_NOT_SET) {
            double lnR = log(resistance);
            double inverseT = c[0] + c[1] * lnR + c[2] * lnR * lnR;
            if (c[3] != COEFFICIENT_NOT_SET) {
                inverseT += c[3] * lnR * lnR * lnR;
            }
            temperature = 1.0 / inverseT - KELVIN_OFFSET;
        }
    }

    jfloat values[2] = {(jfloat) temperature, (jfloat) resistance};
    return newFloatArray(env, values, 2);
}

/*
 * [angle X, angle Y, angle Z] in degrees: each axis's tilt against the horizontal plane,
 * e.g. lying flat with Z up gives [0, 0, 90].
 */
JNIEXPORT jfloatArray JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_processAccelerometerData(JNIEnv *env, jclass clazz,
        jbyteArray accelerometerData) {
    double a[3];
    readAxes(env, accelerometerData, a);
    jfloat angles[3];
    for (int i = 0; i < 3; i++) {
        double other1 = a[(i + 1) % 3], other2 = a[(i + 2) % 3];
        angles[i] = (jfloat) (atan2(a[i], sqrt(other1 * other1 + other2 * other2)) * 180.0 / M_PI);
    }
    return newFloatArray(env, angles, 3);
}

/* [charge in percent, voltage in volts] */
JNIEXPORT jfloatArray JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_processBatteryData(JNIEnv *env, jclass clazz,
        jbyteArray batteryData) {
    jbyte bytes[2];
    readBytes(env, batteryData, bytes, 2);
    float voltage = unsignedLE(bytes, 2) / 1000.0f;
    float charge = (voltage - BATTERY_EMPTY_VOLTS) / (BATTERY_FULL_VOLTS - BATTERY_EMPTY_VOLTS) * 100.0f;
    if (charge < 0.0f) charge = 0.0f;
    if (charge > 100.0f) charge = 100.0f;

    jfloat values[2] = {charge, voltage};
    return newFloatArray(env, values, 2);
}

/*
 * The direction of a tap: the axis on which the tap's acceleration is largest, and its sign.
 * 0 none (no acceleration), 1 +X, 2 -X, 3 +Y, 4 -Y, 5 +Z, 6 -Z.
 */
JNIEXPORT jint JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_getTapDirection(JNIEnv *env, jclass clazz,
        jbyteArray accelerometerData) {
    double a[3];
    readAxes(env, accelerometerData, a);
    int axis = 0;
    for (int i = 1; i < 3; i++) {
        if (fabs(a[i]) > fabs(a[axis])) axis = i;
    }
    if (a[axis] == 0) return 0;
    return 1 + 2 * axis + (a[axis] < 0 ? 1 : 0);
}

/* The direction of getTapDirection as text: "none", "+X", "-X", "+Y", "-Y", "+Z" or "-Z" */
JNIEXPORT jstring JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_getTapDirectionDescription(JNIEnv *env, jclass clazz,
        jbyteArray accelerometerData) {
    jint direction = Java_se_jalnobex_espressolog_android_NativeHelper_getTapDirection(env, clazz,
            accelerometerData);
    return (*env)->NewStringUTF(env, TAP_DESCRIPTIONS[direction]);
}

/*
 * The boiling point of water in degrees Celsius at an altitude in metres.
 * The air pressure follows the standard barometric relation (International Standard Atmosphere):
 *   p = p0 (1 - L h / T0)^(g M / (R L)) = 101325 Pa (1 - 2.25577e-5 h)^5.25588
 * and the boiling point follows from it by the Clausius-Clapeyron relation:
 *   1 / Tb = 1 / Tb0 - R ln(p / p0) / dHvap
 * with Tb0 = 373.15 K at p0, R = 8.314462 J/(mol K) and dHvap = 40660 J/mol. Sea level gives
 * 100 degrees, 1000 m about 96.6 degrees.
 */
JNIEXPORT jfloat JNICALL
Java_se_jalnobex_espressolog_android_NativeHelper_getBoilingPoint(JNIEnv *env, jclass clazz,
        jdouble altitude) {
    double pressureRatio = pow(1.0 - 2.25577e-5 * altitude, 5.25588);
    double boilingPoint = 1.0 / (1.0 / 373.15 - 8.314462 * log(pressureRatio) / 40660.0);
    return (jfloat) (boilingPoint - KELVIN_OFFSET);
}
