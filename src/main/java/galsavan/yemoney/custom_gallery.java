/*
 * On create, the screen reads every image path from the device's media store, newest first, into
 * imagePaths and shows them through GalleryAdapter. A tap toggles that path in selectedPaths and
 * redraws the grid, so the adapter can dim each selected image. The done button returns the
 * selection as the activity result.
 */
package galsavan.yemoney;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows the device's images in a grid; a tap selects or unselects one, and the done button returns
 * the selected paths joined by "|" in the extra "data".
 */
public class custom_gallery extends AppCompatActivity {

    private final ArrayList<String> imagePaths = new ArrayList<>();
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery);
        setTitle("اختر الصور");
        // Only the file path column is read; a null cursor leaves the grid empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext())
                imagePaths.add(cursor.getString(0));
            cursor.close();
        }
        final GridView grid = findViewById(R.id.gridgallery);
        grid.setAdapter(new GalleryAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                // remove returns false when the path was not selected, so a single call both
                // unselects and decides whether to add.
                if (!selectedPaths.remove(path))
                    selectedPaths.add(path);
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.btngallerydone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Paths keep the order they were selected in; with nothing selected the extra is
                // "".
                result.putExtra("data", TextUtils.join("|", selectedPaths));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Backed directly by imagePaths; the position doubles as the item id.
     */
    class GalleryAdapter extends BaseAdapter {

        public int getCount() {
            return imagePaths.size();
        }

        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused and only its image and alpha are reset.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.img_item_gallery, parent, false);
            ImageView imageView = view.findViewById(R.id.imgItem);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height; for example, a 4000×3000 photo loads
            // as 1000×750.
            options.inSampleSize = 4;
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position), options));
            // A selected image is dimmed.
            imageView.setAlpha(selectedPaths.contains(imagePaths.get(position)) ? 0.4f : 1f);
            return view;
        }
    }
}
