/*
 * Binds FileItem rows for a project file list. For each non-null item, getView picks an icon: a
 * downsampled thumbnail for image files, or the item's own tinted icon otherwise. It also shows a
 * run button for scripts and a menu button, and fills in the name, size and time. The menu button
 * hands off to FileMenuClickListener. deleteRecursively removes a file or a directory tree, depth
 * first.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.account.DelayedRunnable;
import app.panel.FileItem;
import ui.ActionClickListener;

import top.ralravex.script.R;

/**
 * 项目文件列表适配器，用于显示项目文件列表
 */
public final class FileListAdapter extends ArrayAdapter<FileItem> {

  public final DelayedRunnable listener;

	public FileListAdapter(FragmentActivity context, ArrayList<FileItem> itemList, DelayedRunnable listener) {
    // The layout id given to super is never inflated here, since getView inflates its own row
    // layout.
    super(context, R.layout.activity_main, itemList);
    this.listener = listener;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
    FileItem info = getItem(position);
    // convertView is ignored, so each call inflates a new row and no state from a recycled row can
    // carry over.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_project_file, parent, false);
    ImageView imageView = view.findViewById(R.id.file_icon);
    TextView title = view.findViewById(R.id.file_title);
    TextView description = view.findViewById(R.id.file_description);
    TextView timeView = view.findViewById(R.id.file_time);
    ImageView actionButton = view.findViewById(R.id.file_action);
    ImageView menuButton = view.findViewById(R.id.file_menu);

    // 检查 info 是否为 null，防止空指针异常
    if (info == null) {
      // A null item leaves the freshly inflated row with its layout defaults.
      return view;
    }

    // --- 设置图标 (优化缩放与Tint) ---
    boolean isImageFile = false;
    if (info.getIsFile()) {
      String name = info.getName();
      if (name != null && !name.isEmpty()) {
        String lowerName = name.toLowerCase();
        // Lowercasing uses the default locale, so a name like PHOTO.JPG counts as an image.
        isImageFile = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") ||
                 lowerName.endsWith(".png") || lowerName.endsWith(".gif") ||
                 lowerName.endsWith(".bmp") || lowerName.endsWith(".webp");
      }
    }

    if (isImageFile) {
      String filePath = info.getFile();
      try {
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
          // 图片加载优化逻辑
          BitmapFactory.Options options = new BitmapFactory.Options();
          // A bounds-only decode fills outWidth and outHeight without allocating pixels, and the
          // sample size is worked out from those.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(filePath, options);

          int reqSize = 100;
          int sampleSize = 1;
          if (options.outHeight > reqSize || options.outWidth > reqSize) {
            // Takes the smaller rounded ratio to 100, so the shorter side stays near or above 100
            // px. Example: 400 wide and 300 high gives min(3, 4) = 3; 150 wide and 120 high gives
            // min(1, 2) = 1, which is full size.
            sampleSize = Math.min(
                      Math.round((float) options.outHeight / reqSize),
                      Math.round((float) options.outWidth / reqSize)
                  );
          }

          BitmapFactory.Options finalOptions = new BitmapFactory.Options();
          finalOptions.inSampleSize = sampleSize;
          finalOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

          Bitmap bitmap = BitmapFactory.decodeFile(filePath, finalOptions);
          if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.clearColorFilter();
            // Clearing the filter and tint lets the thumbnail show its own colours; the
            // placeholder branches keep whatever tint the layout gives.
            imageView.setImageTintList(null);
          } else {
            imageView.setImageResource(R.drawable.ic_image_placeholder);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          }
        } else {
          imageView.setImageResource(R.drawable.ic_image_placeholder);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
      } catch (Exception e) {
        // 任意异常都回退为默认图标，避免崩溃
        imageView.setImageResource(R.drawable.ic_image_placeholder);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }
    } else {
      // 非图片文件使用条目自身的图标
      imageView.setImageResource(info.getImageId());
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      int tintColor;
      if (info.getIsFile()) {
        String lowerName = info.getName() == null
          ? ""
          : info.getName().toLowerCase(Locale.ROOT);
        // The exact config name is checked before the suffix rules, and the temp or hidden rule
        // before .js, so .draft.js gets the gray tint rather than the .js one.
        if ("ralravexscript.json".equals(lowerName)) {
          tintColor = Color.parseColor("#006A65"); // 深青绿
        } else if (lowerName.endsWith(".tmp") || lowerName.endsWith(".temp") || lowerName.endsWith(".bak") || lowerName.startsWith(".")) {
          tintColor = Color.parseColor("#8A9694"); // 更淡的灰绿
        } else if (lowerName.endsWith(".js")) {
          tintColor = Color.parseColor("#3F827A"); // 主青绿低饱和
        } else {
          tintColor = Color.parseColor("#53615F"); // 默认深灰青绿
        }
      } else {
        tintColor = Color.parseColor("#007A70"); // 目录
      }
      imageView.setImageTintList(ColorStateList.valueOf(tintColor));
    }

		// 检查是否是可编辑的文件类型
		String fileName = info.getName().toLowerCase();
		// Editability is judged by extension alone, for files and directories alike;
		// FileMenuClickListener still disables editing for directories.
		boolean isEditableFile = fileName.endsWith(".js") || fileName.endsWith(".json") || fileName.endsWith(".txt") || fileName.endsWith(".md") || fileName.endsWith(".html") || fileName.endsWith(".css") || fileName.endsWith(".xml") || fileName.endsWith(".log");

    // --- 设置操作按钮 ---
    if (info.isScript) {
      actionButton.setVisibility(View.VISIBLE);
      // Only items flagged isScript get a visible run action; the GONE branch hides the button on
      // all other rows.
      actionButton.setOnClickListener(new ActionClickListener(1, this, info));
    } else {
      actionButton.setVisibility(View.GONE);
    }

		// --- 设置菜单按钮 ---
		// 总是显示菜单按钮
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setAlpha(1.0f);
		// The editable flag is fixed at bind time, and it only enables or disables the Edit entry
		// when the menu is built.
		menuButton.setOnClickListener(new FileMenuClickListener(this, info, isEditableFile));

		// --- 设置文本 ---
		title.setText(info.getName());

		// Directories show their child count together with the size text; files show only the
		// size.
		if (!info.getIsFile()) {
			int count = info.getChildCount();

			// 显示文件数量和大小区间
			description.setText(count + " 个文件 · " + info.getFileSize());
		} else {
			description.setText(info.getFileSize());
		}
		String timeText = info.getCreatedAt();
		// For text shaped like yyyy-MM-dd HH:mm:ss, characters 11 to 15 are the HH:mm part.
		// Shorter text, or null, is passed through as is.
		if (timeText != null && timeText.length() >= 16) {
			timeView.setText(timeText.substring(11, 16));
		} else {
			timeView.setText(timeText);
		}

    return view;
  }

  // 递归删除目录或文件
  public static boolean deleteRecursively(File file) {
    // A path that does not exist counts as deleted, so deleting the same path twice still reports
    // success.
    if (!file.exists()) {
      return true;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      // listFiles returns null when the directory cannot be listed. That is reported as failure
      // before anything inside is touched.
      if (children == null) {
        return false;
      }
      for (File child : children) {
        // Stops at the first child that fails, so a partly deleted tree can remain and the parent
        // itself is not attempted.
        if (!deleteRecursively(child)) {
          return false;
        }
      }
    }
    // Reached for plain files and for directories whose children are all gone; an empty directory
    // skips the loop.
    return file.delete();
  }

}
