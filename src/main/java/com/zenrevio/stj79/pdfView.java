package com.zenrevio.stj79;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sdsmdg.tastytoast.TastyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a PDF from the app's assets, named by the extra "outsideFileName"; without the extra the
 * help document is shown. Every page is rendered once, at the screen width, into an ImageView of a
 * vertical list inside a ScrollView.
 */
public class pdfView extends AppCompatActivity {

    /**
     * Asset shown when the starting intent names no file (the menu's help item).
     */
    private static final String HELP_FILE_NAME = "help.pdf";

    Button backBt;
    TextView tvTitle;
    LinearLayout pagesLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);
        backBt = findViewById(R.id.pdfBackBt);
        tvTitle = findViewById(R.id.pdfTitleTv);
        pagesLl = findViewById(R.id.pdfPagesLl);
        backBt.setOnClickListener(view -> finish());

        String fileName = getIntent().getStringExtra("outsideFileName");
        if (fileName == null) fileName = HELP_FILE_NAME;
        tvTitle.setText(fileName);
        setTitle(fileName);
        try {
            showPdf(copyAssetToCache(fileName));
        } catch (IOException e) {
            TastyToast.makeText(this, getString(R.string.pdfOpenFailed) + fileName, Toast.LENGTH_SHORT, TastyToast.ERROR);
        }
    }

    /**
     * PdfRenderer needs a seekable file descriptor, which an asset stream can't give, so the asset
     * is copied into the cache folder first. An existing copy is overwritten.
     */
    private File copyAssetToCache(String fileName) throws IOException {
        File file = new File(getCacheDir(), fileName);
        try (InputStream in = getAssets().open(fileName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return file;
    }

    private void showPdf(File file) throws IOException {
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Scaled to the screen width, keeping the page's aspect ratio.
                    int height = width * page.getHeight() / page.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages are rendered onto a transparent bitmap, so white is filled in first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pagesLl.addView(imageView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }
}
