/*
 * Checks how ViewInjector fills annotated View fields from a root FrameLayout. The root holds two
 * views whose ids come from the content_layout and title_layout id resources. The nested classes
 * form a hierarchy: Limited carries ViewMappingLimit and Screen extends it, while Plain extends
 * Base with no limit. One test compares which fields are bound under each class and layer count.
 */
package com.evdavan.sdk.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewInjectorTest {

    static class Base {
        @ViewMapping(str_ID = "content_layout")
        View content;
    }

    @ViewMappingLimit
    static class Limited extends Base {
        @ViewMapping(str_ID = "title_layout", type = "id")
        View title;
    }

    static class Screen extends Limited {
    }

    static class Plain extends Base {
        @ViewMapping(str_ID = "title_layout")
        View title;
    }

    private FrameLayout root;
    private View content;
    private View title;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        root = new FrameLayout(context);
        content = new View(context);
        content.setId(context.getResources().getIdentifier("content_layout", "id", context.getPackageName()));
        title = new View(context);
        title.setId(context.getResources().getIdentifier("title_layout", "id", context.getPackageName()));
        root.addView(content);
        root.addView(title);
    }

    @Test
    public void bindsFieldsByIdNameUpToTheLimitClassTheGivenLayersOrTheFramework() {
        // Injecting Screen binds Limited's title but not Base's content, so the climb up the class
        // chain stops at the class marked ViewMappingLimit.
        Screen screen = new Screen();
        ViewInjector.inject(screen, root);
        assertSame(title, screen.title);
        assertNull(screen.content);

        Plain plain = new Plain();
        // With a layer count of 1, only Plain's own title is bound.
        ViewInjector.inject(plain, root, 1);
        assertSame(title, plain.title);
        assertNull(plain.content);

        // Without a count the injector climbs to Base and fills content too.
        ViewInjector.inject(plain, root);
        assertSame(content, plain.content);
    }
}
