/*
 * Reads the current issue's header and price from the served data files and launches the main
 * activity against a local server. It waits until the header, price label and cover bitmap are in
 * place, prints what the home screen shows and saves a picture of it. Header and price are then
 * checked against the files. findIssue walks the nested publication tree depth-first to find the
 * issue by id. writePng lays the window out at a fixed size when it has none and renders it to
 * PNG.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import de.torremex.wissen.epaper.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testutil.TestEnv;

/**
 * The start: runs the launcher activity against the local server on stubs/data/server and prints
 * what the home screen shows; writes target/start-screen.png (drawn when run with
 * -Drobolectric.graphicsMode=NATIVE, as the README's start command does).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void homeShowsCurrentIssueAndPrice() throws Exception {
        JSONObject appData = new JSONObject(read("stubs/data/server/appdata.json"));
        // currentIssue holds an id that findIssue looks up in the nested groups. A null result
        // would make the next line throw, so the data must contain it.
        JSONObject current = findIssue(appData.getJSONArray("publications"), appData.getInt("currentIssue"));
        String sku = current.getJSONObject("product").getString("sku");
        // The price is looked up by the issue's sku in the store products file. The buy label must
        // equal this text exactly.
        String price = new JSONObject(read("stubs/data/store-products.json")).getJSONObject(sku).getString("price");

        // Robolectric's native graphics abort the JVM when first used off the main thread (the covers
        // are decoded in the background): one call here loads them on the main thread first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        TestEnv env = TestEnv.start();
        // The finally block stops the server even when an assertion fails.
        try {
            Activity activity = TestEnv.launch(MainActivity.class, null);
            TextView header = activity.findViewById(R.id.homeHeaderText);
            TextView buy = activity.findViewById(R.id.homeBuyBtn);
            ImageView cover = activity.findViewById(R.id.homeMainIssueLayout).findViewById(R.id.coverImageView);
            // Header, price and cover fill in asynchronously. The wait's result is not checked, so
            // on timeout the screen is still printed and drawn, and the asserts below report what
            // is missing.
            TestEnv.idleUntil(() -> header.getText().length() > 0 && price.contentEquals(buy.getText())
                    && cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);

            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("Header: " + label(header));
            System.out.println("Title: " + label(activity.findViewById(R.id.homeTitleText)));
            System.out.println("Subtitle: " + label(activity.findViewById(R.id.homeSubtitleText)));
            printButton("read", activity.findViewById(R.id.homeShowDetailsBtn));
            printButton("buy", buy);
            printButton("preview", activity.findViewById(R.id.homePreviewBtn));
            printButton("demo", activity.findViewById(R.id.homeShowDemoBtn));
            // Drawn before the asserts, so the picture exists even when they fail.
            writePng(activity, new File("target/start-screen.png"));

            assertEquals(current.getString("header"), header.getText().toString());
            assertTrue("buy button visible", buy.isShown());
            assertEquals(price, buy.getText().toString());
        } finally {
            env.stop();
        }
    }

    private static void printButton(String name, View button) {
        // A null view means the id is not in the inflated layout.
        if (button == null) {
            System.out.println(name + ": not in layout");
        } else {
            System.out.println(name + ": " + (button.isShown() ? "visible" : "hidden") + ", label \"" + label(button) + "\"");
        }
    }

    private static String label(View view) {
        // Text comes first when present, then the content description, then an empty string, so
        // image buttons still get a label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        return view != null && view.getContentDescription() != null ? view.getContentDescription().toString() : "";
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Falls back to 320 by 470 when the decor view reports zero width or height.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 320;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 470;
        // Exact measure and layout give every child a frame before draw, so a zero-size window
        // still renders at the chosen size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the target folder if needed; the result is ignored, so an existing folder is
        // fine.
        file.getParentFile().mkdirs();
        // Closed in finally, so the file handle is released even if compress throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen: " + file.getPath());
    }

    private static String read(String path) throws Exception {
        // The path is relative to the working directory, so the test must run from the folder that
        // holds stubs.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject findIssue(JSONArray nodes, int id) throws Exception {
        // Depth-first: a node's own id is checked before its groups, subGroups and issues lists,
        // in that order, and the first match wins.
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.has("id") && node.getInt("id") == id) {
                return node;
            }
            for (String key : new String[] {"groups", "subGroups", "issues"}) {
                JSONObject found = node.has(key) ? findIssue(node.getJSONArray(key), id) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no node at any depth has the id.
        return null;
    }
}
