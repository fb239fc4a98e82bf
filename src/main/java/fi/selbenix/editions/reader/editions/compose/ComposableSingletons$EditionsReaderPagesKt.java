/*
 * Holds one cached composable lambda that draws the grid_button drawable as an Image with no
 * content description. INSTANCE and the static field are built once when the class loads, so every
 * call to getLambda$_1531300823$editions_release returns the same ComposableLambdaImpl. The public
 * static bridge passes a Composer and its change flags on to the private body, which either draws
 * the image or skips its group.
 */
package fi.selbenix.editions.reader.editions.compose;

import androidx.compose.foundation.ImageKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.res.PainterResources_androidKt;

import fi.selbenix.editions.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$EditionsReaderPagesKt {
    public static final ComposableSingletons$EditionsReaderPagesKt INSTANCE = new ComposableSingletons$EditionsReaderPagesKt();
    /**
     * Built once with a fixed key, and the same instance is handed out on every call.
     */
    private static Function2 _lambda$_1531300823 = new ComposableLambdaImpl(-1531300823, false, new ComposableSingletons$EditionsReaderPagesKt$$ExternalSyntheticLambda0());

    public final Function2 getLambda$_1531300823$editions_release() {
        return _lambda$_1531300823;
    }

    public static Unit $r8$lambda$REFP22bQvGIUuUUCqKq1iAzw_XA(Composer composer, int changed) {
        return lambda__1531300823$lambda$0(composer, changed);
    }

    private static final Unit lambda__1531300823$lambda$0(Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        // The body runs unless the low two bits of changed equal 2; in that case Compose may skip it and
        // the whole group is skipped.
        if (impl.shouldExecute(changed & 1, (changed & 3) != 2)) {
            // The trailing 48 and 124 are the change and default bit masks passed to Image, so the
            // parameters given here as null or 0.0f take their defaults.
            ImageKt.Image(PainterResources_androidKt.painterResource(impl, R.drawable.grid_button), null, null, null, null, 0.0f, null, impl, 48, 124);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
