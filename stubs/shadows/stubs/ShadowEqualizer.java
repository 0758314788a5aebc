/*
 * Stand-in for a phone's equalizer effect under Robolectric (android.media.audiofx.Equalizer): five
 * bands with their centre frequencies, a -1500..1500 mB level range, a few named presets, and band
 * levels that it keeps. Choosing a preset sets that preset's band levels; setting a band leaves no
 * preset chosen (-1), and a level outside the range is refused. It answers the platform class's
 * parameter calls, on top of Robolectric's effect shadow, which keeps what is set.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(Equalizer.class)
public class ShadowEqualizer extends ShadowAudioEffect {
    public static final short MIN_LEVEL = -1500, MAX_LEVEL = 1500;
    public static final int[] CENTER_MILLIHERTZ = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};
    public static final String[] PRESETS = {"Normal", "Bass", "Vocal", "Treble"};
    public static final short[][] PRESET_LEVELS = {
        {0, 0, 0, 0, 0}, {600, 400, 0, 0, -200}, {-200, 0, 500, 400, 0}, {-300, -100, 0, 500, 800},
    };

    private static ByteBuffer ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.nativeOrder());
        for (int i : v) b.putInt(i);
        return b.rewind();
    }

    private static ByteBuffer shorts(short... v) {
        ByteBuffer b = ByteBuffer.allocate(2 * v.length).order(ByteOrder.nativeOrder());
        for (short s : v) b.putShort(s);
        return b.rewind();
    }

    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        short v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
        switch (p.getInt(0)) {
            case Equalizer.PARAM_BAND_LEVEL:
                if (v < MIN_LEVEL || v > MAX_LEVEL) return AudioEffect.ERROR_BAD_VALUE;
                super.native_setParameter(4, ints(Equalizer.PARAM_CURRENT_PRESET).array(), 2, shorts((short) -1).array());
                break;
            case Equalizer.PARAM_CURRENT_PRESET:
                if (v < 0 || v >= PRESETS.length) return AudioEffect.ERROR_BAD_VALUE;
                for (int band = 0; band < CENTER_MILLIHERTZ.length; band++) {
                    super.native_setParameter(8, ints(Equalizer.PARAM_BAND_LEVEL, band).array(), 2, shorts(PRESET_LEVELS[v][band]).array());
                }
                break;
            default:
                return AudioEffect.ERROR_BAD_VALUE;
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int arg = p.limit() >= 8 ? p.getInt(4) : 0;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS: return Optional.of(shorts((short) CENTER_MILLIHERTZ.length));
            case Equalizer.PARAM_LEVEL_RANGE: return Optional.of(shorts(MIN_LEVEL, MAX_LEVEL));
            case Equalizer.PARAM_BAND_LEVEL: return Optional.of(shorts(PRESET_LEVELS[0][arg]));
            case Equalizer.PARAM_CENTER_FREQ: return Optional.of(ints(CENTER_MILLIHERTZ[arg]));
            case Equalizer.PARAM_CURRENT_PRESET: return Optional.of(shorts((short) 0));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS: return Optional.of(shorts((short) PRESETS.length));
            case Equalizer.PARAM_GET_PRESET_NAME: return Optional.of(ByteBuffer.wrap((PRESETS[arg] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
            default: return Optional.empty();
        }
    }
}
