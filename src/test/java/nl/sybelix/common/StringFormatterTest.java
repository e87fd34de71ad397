/*
 * Checks that StringFormatter fills {key} placeholders both in an app string resource and in
 * literal templates.
 */
package nl.sybelix.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringFormatterTest {

    @Test
    public void fillsTheAppsTemplateAndKeepsUnknownKeys() {
        String text = StringFormatter.fromResource(RuntimeEnvironment.getApplication(),
                com.sybelix.trainingplans.R.string.training_plan_overview_week_x_of_y_template)
                .with("Week", "Week").with("x", 2).with("of", "of").with("y", 12).format();
        assertEquals("Week 2 of 12", text);
        // {x} has no value given, so it stays in the output as written.
        assertEquals("Hi Bo{x}", StringFormatter.from("Hi {name}{x}").with("name", "Bo").format());
        // Without a closing brace, "{name" is kept as plain text and not filled.
        assertEquals("Hi {name", StringFormatter.from("Hi {name").with("name", "Bo").format());
    }
}
