/*
 * Hosts the game's web page in a MainWebView, passes it a device id through an injected script
 * call, and wires it to a BridgeViewHandler. Local broadcasts with the action "thirdpart" arrive
 * at one lazily created receiver, which routes each by its KEY extra to a bridge method. When the
 * page asks for a file, the fragment checks camera and storage permissions, opens a chooser
 * offering the gallery and the camera, and answers the page's stored ValueCallback in
 * onActivityResult. A picked image goes back as its URI. A camera shot is scaled, recompressed and
 * saved as a new JPEG, and that file's URI goes back instead.
 */
package com.sybebex.jjgame.Fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.sybebex.jjgame.ActivityCollector;
import com.sybebex.jjgame.R;
import com.sybebex.jjgame.center.common.bridge.BridgeViewHandler;
import com.sybebex.jjgame.center.common.bridge.BridgeWebViewHandler;
import com.sybebex.jjgame.view.MainWebView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment {
    private static Logger logger= LoggerFactory.getLogger(MainFragment.class);
    /**
     * Created from the layout in onCreateView, and used again by onSaveInstanceState and
     * onDestroyView, so those must only run while the view exists.
     */
    private MainWebView webView;
    private MainWebView webView1;
    /**
     * The manager and filter are rebuilt on each onStart, and onDestroy uses the manager, so
     * onStart must have run once before the fragment is destroyed.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Creates the receiver once and then reuses it, so the unregister calls in onStart,
     * onDestroyView and onDestroy all remove the same instance that was registered.
     */
    private BroadcastReceiver getReceiver(){
        if(mReceiver==null){
            mReceiver=new ThirdPartReceiver();
        }
        return mReceiver;
    }

    /**
     * Set in onCreateView; ThirdPartReceiver calls into it, so a broadcast that arrives before the
     * view is built would find it null.
     */
    public BridgeViewHandler bridgeViewHandler;
    private BridgeWebViewHandler bridgeWebViewHandler;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The same code tags the chooser in startActivityForResult and selects the branch in
     * onActivityResult; request code 1311 plays that role for the permission request.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private String mParam1;
    private String mParam2;
    /**
     * Both callbacks hold a pending answer for the page; every path that answers one sets it back
     * to null, so each request is answered once.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    public MainFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainFragment.
     */

    public static MainFragment newInstance(String param1, String param2) {
        // The values go into the arguments bundle, not fields, so onCreate can read them back when
        // the framework re-creates the fragment through the empty constructor.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        webView = v.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(
                    WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is stored before the permission check because the chooser may only
                // open later, from onRequestPermissionsResult, and onActivityResult answers it
                // then.
                uploadMessageAboveL = filePathCallback;
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showFileChooser();

                } else {
                    // The permission order matters: onRequestPermissionsResult reads
                    // grantResults[0] as camera and grantResults[1] as storage.
                    requestPermissions(new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            , 1311);
                }

                // Returning true tells WebView the app will answer filePathCallback itself.
                return true;
            }
        });
        webView.loadUrl("https://game.example:8012");
        // The result has the form {"deviceUUID":"<id>"}, given as the argument to phoneRecive; the
        // id is not escaped, so it is placed in the JSON string as returned.
        String phoneMessage="{\"deviceUUID\":\""+deviceId()+"\"}";
        webView.setScript("phoneRecive("+phoneMessage+")");
        // getInstance takes the web view and registerHandlers returns the handler, so the chain
        // yields the instance the receiver later calls.
        bridgeViewHandler = BridgeViewHandler
                .getInstance(webView)
                .registerHandlers();
        bridgeViewHandler.setActivity(getActivity());
        return v;
    }

    public void webViewHandler() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mFilter = new IntentFilter();
        // This action string must match the check at the top of ThirdPartReceiver.onReceive, or
        // broadcasts are ignored.
        mFilter.addAction("thirdpart");
        // onStart runs again after each stop: the receiver is registered once, and stays while the
        // page is stopped, so that WeChat's replies still reach it.
        mLocalBroadcastManager.unregisterReceiver(getReceiver());
        mLocalBroadcastManager.registerReceiver(getReceiver(), mFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("------------------------------------------------fragment   onresume");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.info("------------------------------------------------------fragment onpause");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.info("------------------------------------------------------fragment stop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView runs before onDestroy and has already removed this receiver, so this
        // second call finds nothing left to remove.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        logger.info("------------------------------------------------------fragment destroy");
    }

    /**
     * Without READ_PHONE_STATE a fresh random UUID is returned, so each call, and each launch,
     * sends a different id to the page.
     */
    public String deviceId(){
        TelephonyManager telephonyManager=(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
            return UUID.randomUUID().toString();
        }

        return telephonyManager.getDeviceId();
    }



    /**
     * KEY must be present: switching on a null String throws a NullPointerException. DATA is
     * passed on as is, even when it is null.
     */
    private class ThirdPartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("thirdpart".equals(intent.getAction())) {
                String key = intent.getStringExtra("KEY");
                switch (key) {
                    case "userInfo":
                        System.out.println(intent.getStringExtra("DATA"));
                        bridgeViewHandler.getWechatMessage(intent.getStringExtra("DATA"));
                        break;
                    case "shareComplete":
                        bridgeViewHandler.getShareReceive(intent.getStringExtra("DATA"));
                        break;
                    case "paySuccess":
                        bridgeViewHandler.paySuccess(intent.getStringExtra("DATA"));
                        break;
                    // Any other key is ignored without a reply to the page.
                    default:
                }

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the web view's navigation state into the outgoing bundle, next to whatever the
        // superclass saved.
        webView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed together with its view, and the receiver is removed at the
        // same time, so no broadcast reaches a destroyed page.
        webView.destroy();
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both results must be granted to open the chooser. On denial the app shows a toast,
        // closes every activity through ActivityCollector and ends the process.
        if (requestCode == 1311) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                showFileChooser();
            } else {
                Toast.makeText(getActivity(), "没有权限打开相机", Toast.LENGTH_SHORT).show();
                ActivityCollector.finishAll();
                System.exit(0);
            }
        }
    }

    private void showFileChooser() {
        //相册
        Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
        // The gallery pick is the chooser's main intent, and the camera is added as an extra
        // entry, so the user sees both in one list.
        albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        //相机
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera output path is rebuilt in onActivityResult, and both places must agree, since
        // that is where the shot is looked for.
        String out_file_path = Environment.getExternalStorageDirectory().toString() + "/JJGame";
        File file = new File(out_file_path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.sybebex.jjgame.fileProvider", file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, albumIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        // Lets the app that handles the chooser read the content URIs it is given.
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Nothing is waiting, so the result is dropped; clearUploadMessage would have nothing
            // to do either.
            if (null == uploadMessage && null == uploadMessageAboveL) return;

            Uri result_uri = null;

            // A gallery pick returns its URI as the intent data. A camera told to write to
            // EXTRA_OUTPUT usually returns no data, which sends control to the branch below.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result_uri = intent.getData();
            }


            // If any step in this branch fails, nothing answers the page here, and
            // clearUploadMessage at the end sends null.
            if (result_uri == null && resultCode == Activity.RESULT_OK) {
                // No picked image: use the camera output file, if one was written
                String out_file_path = Environment.getExternalStorageDirectory().toString() + "/JJGame";
                File file = new File(out_file_path);
                if (file.exists()) {
                    String filepath = null;

                    if (!TextUtils.isEmpty(out_file_path)) {
                        if (file.exists() && file.isFile()) {
                            filepath = out_file_path;
                        }
                    }

                    if (filepath != null) {
                        // The bounds are in pixels and the size in kilobytes: a photo is scaled to
                        // about 1000 by 1000 and recompressed until its JPEG is no more than 1024
                        // KB.
                        float width = 1000;
                        float height = 1000;
                        int size = 1024;
                        Bitmap bitmap = getCompressBitmap(filepath, width, height, size);

                        // A new file named by the current millisecond goes into a photos folder,
                        // so the camera file itself is left untouched.
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "photos" + File.separator + System.currentTimeMillis() + ".jpg";

                        if (saveBitmapToFile(bitmap, path)) {
                            Uri photo_uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photo_uri = FileProvider.getUriForFile(getActivity(), "com.sybebex.jjgame.fileProvider", new File(path));
                            } else {
                                photo_uri = Uri.fromFile(new File(path));
                            }

                            // The return skips clearUploadMessage, since the callback has just
                            // been answered and cleared.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (null != uploadMessageAboveL && null != photo_uri) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[]{photo_uri});
                                    uploadMessageAboveL = null;
                                    return;
                                }
                            } else if (null != uploadMessage && null != photo_uri) {
                                uploadMessage.onReceiveValue(photo_uri);
                                uploadMessage = null;
                                return;
                            }
                        }
                    }
                }
            } else if (null != uploadMessageAboveL) {
                // A cancelled chooser also lands here and gets a null array from
                // onActivityResultAboveL.
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (null != uploadMessage) {
                // result_uri is null when the user cancelled, which tells the page that no file
                // was chosen.
                uploadMessage.onReceiveValue(result_uri);
                uploadMessage = null;
            }
        }

        // Any callback still pending gets null, so the page's request ends even when no file was
        // produced.
        clearUploadMessage();
    }

    public static Bitmap getCompressBitmap(String filepath, float width, float height, int size) {
        //再次读入bitmap，为了节约内存，同时读入的bitmap大小尽可能的小即可。这早就避免了outOfMemory内存溢出崩溃。
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixels are
        // loaded.
        BitmapFactory.decodeFile(filepath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        //缩放比取宽、高缩放比中较大的一个
        int be = (int) (w / width);
        // Example: a 4000×3000 image with 1000×1000 bounds gives 4 and 3, so 4 is used, and the
        // decode is about 1000×750. A result of 3 would be rounded down to 2 by the decoder, which
        // only samples by powers of two.
        int beHeight = (int) (h / height);
        if (be < beHeight)
            be = beHeight;
        // Images already within the bounds give 0, which is raised to 1 so they are decoded at
        // full size.
        if (be <= 1)
            be = 1;
        //比例压缩
        newOpts.inSampleSize = be;
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, newOpts);
        return compressImage(bitmap, size);//压缩好比例大小后再进行质量压缩
    }

    public static Bitmap compressImage(Bitmap image, int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        // Example with size 1024: a 1536 KB encoding at quality 100 fails the test, so the loop
        // encodes again at 90, 80 and so on, stopping at the first result of 1024 KB or less. The
        // division truncates, so up to 1023 extra bytes still pass.
        int options = 100;
        while (baos.toByteArray().length / 1024 > size) {  //循环判断如果压缩后图片是否大于size,大于继续压缩
            baos.reset();//重置baos即清空baos
            options -= 10;//每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        // The result is a new Bitmap decoded from the compressed bytes, so it carries the JPEG
        // quality loss, not the original pixels.
        return BitmapFactory.decodeStream(isBm, null, null);//生成图片
    }

    public static boolean saveBitmapToFile(Bitmap photo, String path) {
        try {
            File file = new File(path);
            file.deleteOnExit();
            // Missing parent folders, such as the photos folder, are created before the stream
            // opens.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            boolean flag;
            try {
                // The format follows the extension, ignoring case: .png writes PNG, and any other
                // name writes JPEG, both at quality 100.
                if (path.toLowerCase().endsWith(".png"))
                    flag = photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
                else {
                    flag = photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                }
                bos.flush();
            } finally {
                bos.close();
            }
            // The caller gets compress's own success flag; an open or write failure returns false
            // instead.
            return flag;
        } catch (IOException localIOException) {
            return false;
        }
    }

    /**
     * Both callback kinds are answered with null and cleared, so neither is left waiting after a
     * result.
     */
    private void clearUploadMessage() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    /**
     * Reached only when the array callback is pending; the checks at the start return early for
     * any other request code or a missing callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE
                || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections arrive as ClipData items, one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        results[i] = uri;
                    }
                }

                // When a single data URI is present, it replaces any list built from ClipData.
                // Example: three clip items plus a data string yield one URI.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // A cancelled result, or one with no intent, sends null to the page.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
