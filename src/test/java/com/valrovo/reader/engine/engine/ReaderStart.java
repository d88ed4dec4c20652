/*
 * Opens the reader on the sample book, prints the title and each block, and checks that chapter
 * one is shown as one view per line of text. It then selects "reader" and draws the whole window
 * into a PNG.
 */
package com.valrovo.reader.engine.engine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its users meet it: the reader on a sample book; prints the screen and saves target/reader.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {

    @Test
    public void opensBookAndShowsFirstChapter() throws Exception {
        long id = SampleBook.make(RuntimeEnvironment.getApplication(), "Divan");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("bookId", id)).setup().get();
        TextView title = reader.findViewById(com.valrovo.reader.R.id.chapter_title);
        LinearLayout blocks = reader.findViewById(com.valrovo.reader.R.id.text_container);
        System.out.println("[reader] " + reader.book.title + " - " + title.getText());
        for (int i = 0; i < blocks.getChildCount(); i++) {
            System.out.println("[reader] " + ((TextView) blocks.getChildAt(i)).getText());
        }
        assertEquals("Chapter One", title.getText().toString());
        assertEquals(SampleBook.CHAPTER_ONE.length, blocks.getChildCount());
        assertEquals(SampleBook.CHAPTER_ONE[1], ((TextView) blocks.getChildAt(1)).getText().toString());

        // Idling lets the selection card appear before the window is drawn.
        reader.select(1, 4, 10);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View screen = reader.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        FileOutputStream out = new FileOutputStream("target/reader.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[reader] screenshot: target/reader.png");
    }
}
