/*
 * Gives Java Sound one mixer whose lines are proxies that answer every call through one Handler
 * switch on the method name.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for an audio device, for machines that have none (those that run the tests, and a player's
 * without one): a Java Sound mixer whose lines take the sound and drop it, as slowly as a device would play
 * it, so that MicroEmulator's players work. The build compiles it to target/stubs beside its service file.
 */
public class NullMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Null", "TS tests", "drops all sound", "1") {
    };

    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    private static final Line.Info[] LINES = {new DataLine.Info(SourceDataLine.class, FORMAT),
            new DataLine.Info(Clip.class, FORMAT)};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // Accepts any info, unlike the MixerProvider contract, where an unsupported info throws
        // IllegalArgumentException.
        return (Mixer) line(Mixer.class, null);
    }

    private static Object line(Class<?> type, Line.Info lineInfo) {
        Class<?>[] types = type == Mixer.class ? new Class<?>[]{Mixer.class}
                : new Class<?>[]{SourceDataLine.class, Clip.class};
        return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), types, new Handler(lineInfo));
    }

    private static final class Handler implements InvocationHandler {
        private final Line.Info lineInfo;
        private AudioFormat format = FORMAT;
        private boolean open;
        private boolean running;

        Handler(Line.Info lineInfo) {
            this.lineInfo = lineInfo;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                    return args == null || ((Line.Info) args[0]).getLineClass() != Mixer.class ? LINES : new Line.Info[0];
                case "getTargetLineInfo":
                case "getControls":
                    return method.getReturnType() == Line.Info[].class ? new Line.Info[0]
                            : new javax.sound.sampled.Control[0];
                case "getSourceLines":
                case "getTargetLines":
                    return new Line[0];
                case "isLineSupported":
                    Class<?> wanted = ((Line.Info) args[0]).getLineClass();
                    return wanted == SourceDataLine.class || wanted == Clip.class || wanted == DataLine.class;
                case "getLine":
                    return line(Line.class, (Line.Info) args[0]);
                case "getMaxLines":
                    return -1;
                case "getLineInfo":
                    return lineInfo;
                case "open":
                    // Takes any format unchecked and never reads a clip's stream, where a real
                    // line may throw LineUnavailableException.
                    if (args != null && args[0] instanceof AudioFormat) {
                        format = (AudioFormat) args[0];
                    } else if (args != null && args[0] instanceof AudioInputStream) {
                        format = ((AudioInputStream) args[0]).getFormat();
                    }
                    open = true;
                    return null;
                case "close":
                    open = false;
                    running = false;
                    return null;
                case "isOpen":
                    return open;
                case "start":
                case "loop":
                    running = true;
                    return null;
                case "stop":
                    running = false;
                    return null;
                case "isRunning":
                case "isActive":
                    return running;
                case "getFormat":
                    return format;
                case "write":
                    int length = (Integer) args[2];
                    // For example, 17640 bytes in 4-byte frames at 44100 Hz sleep 17640000 /
                    // 176400 = 100 ms.
                    Thread.sleep((long) (1000L * length / (format.getFrameSize() * format.getFrameRate())));
                    return length;
                case "getBufferSize":
                case "available":
                    return 4096;
                case "isControlSupported":
                case "isSynchronizationSupported":
                    return false;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "null line";
                default:
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return 0;
                    } else if (type == long.class) {
                        return 0L;
                    } else if (type == float.class) {
                        return 0f;
                    } else if (type == boolean.class) {
                        return false;
                    }
                    return null;
            }
        }
    }
}
