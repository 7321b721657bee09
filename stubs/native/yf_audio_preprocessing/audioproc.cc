/*
 * Stand-in for the native library yf_audio_preprocessing that
 * com.valrirel.fangyan.core.shooting.jni.Audioproc loads: echo cancelling, noise suppression,
 * gain control and voice detection through Debian's webrtc-audio-processing, on 10 ms frames of
 * 16-bit PCM.
 *
 * audioProcess(capture, farEnd, out, offset, len, channels, samples, ret) is read the way
 * DeviceManager calls it: `farEnd` is the far-end (played) audio, fed to the canceller as the
 * reverse stream; `capture` is the captured near-end audio, processed into `out`; either may be
 * null. `offset` is a byte offset into the arrays, and the seventh argument carries the number of
 * samples to process (DeviceManager passes zeros for len and channels); rate and channel count
 * come from the settings read at init, the echo delay from mAecDelay or KEY_DELAY. ret[0] gets
 * the voice flag when voice detection is on.
 */
#include <jni.h>
#include <mutex>
#include <vector>
#include <webrtc/modules/audio_processing/include/audio_processing.h>

using webrtc::AudioProcessing;

namespace {

struct Proc {
    AudioProcessing *apm;
    int rate;
    int channels;
    int delay;
    bool vad;
};

// Guards the instances: capture, playback and release run on different threads.
std::mutex lock;

jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig) {
    return env->GetFieldID(env->GetObjectClass(self), name, sig);
}

int intField(JNIEnv *env, jobject self, const char *name) {
    return env->GetIntField(self, field(env, self, name, "I"));
}

bool boolField(JNIEnv *env, jobject self, const char *name) {
    return env->GetBooleanField(self, field(env, self, name, "Z"));
}

Proc *instance(JNIEnv *env, jobject self) {
    return reinterpret_cast<Proc *>(env->GetLongField(self, field(env, self, "mInstance", "J")));
}

int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

int setOption(Proc *p, int key, int value) {
    switch (key) {
    case 1000: // KEY_DELAY
        p->delay = value;
        return 0;
    case 1001: // KEY_AGC_VOLUME
        return p->apm->gain_control()->set_compression_gain_db(clamp(value, 0, 90));
    case 1002: // KEY_NS_LEVEL
        return p->apm->noise_suppression()->set_level(
            static_cast<webrtc::NoiseSuppression::Level>(clamp(value, 0, 3)));
    case 1003: // KEY_AEC_LEVEL
        return p->apm->echo_cancellation()->set_suppression_level(
            static_cast<webrtc::EchoCancellation::SuppressionLevel>(clamp(value, 0, 2)));
    default:
        return -1;
    }
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL
Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcessInit(JNIEnv *env, jobject self) {
    webrtc::Config config;
    config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
    config.Set<webrtc::DelayAgnostic>(new webrtc::DelayAgnostic(boolField(env, self, "mbDelayAgnostic")));
    config.Set<webrtc::ExtendedFilter>(new webrtc::ExtendedFilter(boolField(env, self, "mbExtendedFilter")));
    config.Set<webrtc::ExperimentalNs>(new webrtc::ExperimentalNs(boolField(env, self, "mbExperimentalNs")));

    Proc *p = new Proc();
    p->apm = AudioProcessing::Create(config);
    p->rate = intField(env, self, "mSamplerate");
    p->channels = intField(env, self, "mChannels");
    p->delay = intField(env, self, "mAecDelay");
    p->vad = boolField(env, self, "mbVad");

    AudioProcessing *apm = p->apm;
    apm->echo_cancellation()->enable_drift_compensation(false);
    apm->echo_cancellation()->Enable(boolField(env, self, "mbAec"));
    setOption(p, 1003, intField(env, self, "mAecLevel"));
    apm->noise_suppression()->Enable(boolField(env, self, "mbNs"));
    setOption(p, 1002, intField(env, self, "mNsLevel"));
    apm->gain_control()->set_mode(webrtc::GainControl::kAdaptiveDigital);
    setOption(p, 1001, intField(env, self, "mAgcLevel"));
    apm->gain_control()->Enable(boolField(env, self, "mbAgc"));
    apm->high_pass_filter()->Enable(boolField(env, self, "mbHighpass"));
    apm->voice_detection()->set_likelihood(
        static_cast<webrtc::VoiceDetection::Likelihood>(clamp(intField(env, self, "mVadLevel"), 0, 3)));
    apm->voice_detection()->Enable(p->vad);

    std::lock_guard<std::mutex> g(lock);
    env->SetLongField(self, field(env, self, "mInstance", "J"), reinterpret_cast<jlong>(p));
}

JNIEXPORT void JNICALL
Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcessClear(JNIEnv *env, jobject self) {
    std::lock_guard<std::mutex> g(lock);
    Proc *p = instance(env, self);
    if (p == nullptr) {
        return;
    }
    env->SetLongField(self, field(env, self, "mInstance", "J"), 0);
    delete p->apm;
    delete p;
}

JNIEXPORT jint JNICALL
Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioSetOption(JNIEnv *env, jobject self,
                                                                    jint key, jint value) {
    std::lock_guard<std::mutex> g(lock);
    Proc *p = instance(env, self);
    return p == nullptr ? -1 : setOption(p, key, value);
}

JNIEXPORT jint JNICALL
Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcess(JNIEnv *env, jobject self,
        jbyteArray capture, jbyteArray farEnd, jbyteArray out, jint offset, jint len, jint channels,
        jint samples, jintArray ret) {
    std::lock_guard<std::mutex> g(lock);
    Proc *p = instance(env, self);
    // One frame per 10 ms of mono or stereo: other settings would never end the loop below.
    if (p == nullptr || p->rate < 100 || p->channels < 1 || p->channels > 2) {
        return -1;
    }
    // One 10 ms frame: 16-bit interleaved PCM, and the float channel buffers the library takes.
    const int perChannel = p->rate / 100, n = perChannel * p->channels;
    const AudioProcessing::ChannelLayout layout =
        p->channels == 2 ? AudioProcessing::kStereo : AudioProcessing::kMono;
    std::vector<int16_t> pcm(n);
    std::vector<float> planes(n);
    float *ch[2] = {planes.data(), planes.data() + perChannel};
    int status = 0;
    int voice = 0;
    for (int done = 0; status == 0 && done + n <= samples; done += n) {
        const jsize at = offset + done * 2;
        for (jbyteArray in : {farEnd, capture}) {
            if (in == nullptr || status != 0) {
                continue;
            }
            env->GetByteArrayRegion(in, at, n * 2, reinterpret_cast<jbyte *>(pcm.data()));
            if (env->ExceptionCheck()) {
                return -1;
            }
            for (int i = 0; i < n; i++) {
                ch[i % p->channels][i / p->channels] = pcm[i] / 32768.0f;
            }
            if (in == farEnd) {
                status = p->apm->AnalyzeReverseStream(ch, perChannel, p->rate, layout);
                continue;
            }
            p->apm->set_stream_delay_ms(p->delay);
            status = p->apm->ProcessStream(ch, perChannel, p->rate, layout, p->rate, layout, ch);
            voice |= p->vad && p->apm->voice_detection()->stream_has_voice();
            for (int i = 0; i < n; i++) {
                float v = ch[i % p->channels][i / p->channels] * 32768.0f;
                pcm[i] = static_cast<int16_t>(v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
            }
            if (out != nullptr) {
                env->SetByteArrayRegion(out, at, n * 2, reinterpret_cast<jbyte *>(pcm.data()));
            }
        }
    }
    if (ret != nullptr && p->vad) {
        jint v = voice;
        env->SetIntArrayRegion(ret, 0, 1, &v);
    }
    return status;
}

} // extern "C"
