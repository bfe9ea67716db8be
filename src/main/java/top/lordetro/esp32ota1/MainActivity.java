/*
 * Lets the user fetch a firmware image over HTTP into the app's private data directory and then
 * push it to a device over a raw TCP connection. The download button runs downloadFile on a
 * background thread, always saving under one fixed file name. On success it writes the marker
 * "DOWNLOADED" into both the preferences and the bin-path field. The flash button passes that
 * field to updateESP32, which proceeds only when it holds the marker and then runs updateBin on
 * another thread. Worker threads report progress through SendToast and SetText, which post to the
 * main looper.
 */
package top.lordetro.esp32ota1;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * The preference file and its two keys; onCreate restores the IP and bin-path fields from
     * these, and each flash attempt saves them again.
     */
    private static final String PRE_GROUP = "ESP32";
    private static final String PRE_IP_ADDRESS = "IP_ADDRESS";
    private static final String PRE_BIN_PATH = "BIN_LOCAL_PATH";
    SharedPreferences spPrefer;
    SharedPreferences.Editor spEditor;

    /**
     * Streams the HTTP response body to savePath in 1 KB chunks. Returns true only for a 200
     * response copied without an IOException; any other code is printed and yields false. Does
     * network I/O, so it must run off the main thread, as the download button's worker does.
     */
    private boolean downloadFile(String fileUrl,String savePath) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection=(HttpURLConnection)url.openConnection();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // FileOutputStream creates or truncates the target, so a new download overwrites
                // the previous image.
                FileOutputStream outputStream = new FileOutputStream(savePath);

                byte[] buffer = new byte[1024];
                int bytesRead;

                // read returns -1 at end of stream, and bytesRead may be less than the buffer
                // length, so only that many bytes are written.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();
                return true;
            } else {
                System.out.println("下载失败，响应码: " + responseCode);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // A single editor is created here and shared by both click handlers, including the one
        // running on a worker thread.
        spPrefer = getSharedPreferences(PRE_GROUP, MODE_PRIVATE);
        spEditor = spPrefer.edit();

        String ip_address = spPrefer.getString(PRE_IP_ADDRESS, "192.168.8.1");
        EditText txtESP32IP = findViewById(R.id.txtESP32IP);
        txtESP32IP.setText(ip_address);

        String bin_path = spPrefer.getString(PRE_BIN_PATH, "ESP32Helper.ino.bin");
        EditText txtESPBin = findViewById(R.id.txtESPBin);
        txtESPBin.setText(bin_path);

        findViewById(R.id.buttonESP32OTA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText txtESP32IP = findViewById(R.id.txtESP32IP);
                    String ipESP32 = txtESP32IP.getText().toString();

                    EditText txtESPBin = findViewById(R.id.txtESPBin);
                    String bin_path = txtESPBin.getText().toString();

                    // updateESP32 returns as soon as its thread starts, so these preferences are
                    // saved before the flash finishes, whatever its result.
                    updateESP32(ipESP32, bin_path);

                    spEditor.putString(PRE_IP_ADDRESS, ipESP32);
                    spEditor.putString(PRE_BIN_PATH, bin_path);
                    spEditor.apply();
                }
                catch (Exception ex) {

                }
            }
        });

        findViewById(R.id.buttonBINDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Network work runs on a new thread, so UI changes from here must go through
                // SendToast or SetText.
                new Thread(()->{
                    try {
                        EditText txtESPBin = findViewById(R.id.txtESPBin);
                        String bin_path = txtESPBin.getText().toString();
                        // An empty field or the marker text falls back to the default image name,
                        // so pressing download twice fetches the same file again.
                        if (bin_path.equalsIgnoreCase("") || bin_path.equalsIgnoreCase("DOWNLOADED")) {
                            bin_path="ESP32Helper.ino.bin";
                        }
                        if (bin_path.equalsIgnoreCase("ESP32Helper.ino.bin")) {
                            bin_path="ESP32Helper.ino.bin";
                        }
                        Log.e("OTA", "Downloading ...");
                        SendToast("Firmware Downloading ...");

                        // This directory and the file name below must match the path that
                        // updateESP32 reads from.
                        String dirBIN = getApplicationContext().getApplicationInfo().dataDir + "/data/esp32bin";
                        String url = "http://firmware.example/esp32/" + bin_path;
                        Log.e("OTA", "URL: "+url);
                        File fileBIN = new File(dirBIN);
                        if(! fileBIN.exists())
                        {
                            fileBIN.mkdirs();
                        }
                        // The image is always stored under the fixed name whatever was requested;
                        // a field of "v2.bin" fetches that name from the server but saves it as
                        // ESP32Helper.ino.bin.
                        boolean bUpdate = downloadFile(url, fileBIN.getAbsolutePath() + "/ESP32Helper.ino.bin");
                        if (bUpdate) {
                            // The marker placed in the field here is what later lets updateESP32
                            // start a flash.
                            spEditor.putString(PRE_BIN_PATH, "DOWNLOADED");
                            spEditor.apply();
                            SetText();
                            SendToast("Firmware Download Successed!");
                        }
                        else {
                            SendToast("Firmware Download Failed!");
                        }
                    }
                    catch (Exception ex) {
                        Log.e("OTA ERROR", ex.toString());
                        SendToast(ex.toString());
                    }
                }).start();

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the process only when the activity is finishing, not on an ordinary pause such as
        // switching apps.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    private void checkPermission() {
        try {
            int permission_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permission_read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission_write != PackageManager.PERMISSION_GRANTED || permission_read != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "正在请求权限", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Posts to the main looper so worker threads can call it; msg is captured by the Runnable.
     */
    private void SendToast(String msg) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the same main-looper hand-off as SendToast to set the field to the marker after a
     * download succeeds.
     */
    private void SetText() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                EditText txtESPBin = findViewById(R.id.txtESPBin);
                txtESPBin.setText("DOWNLOADED");
            }
        });
    }

    private void updateESP32(String ipESP32, String bin_path)
    {
        new Thread(()->{
            try {
                // Flashing is refused unless the field holds the marker, case ignored; whether the
                // file exists is checked later, in updateBin.
                if (!bin_path.equalsIgnoreCase("DOWNLOADED"))
                {
                    SendToast("Please Download Bin First!");
                    return;
                }
                String pathBIN = getApplicationContext().getApplicationInfo().dataDir + "/data/esp32bin/ESP32Helper.ino.bin";

                Log.e("OTA", "Uploading ...");
                SendToast("Firmware Uploading ...");
                Log.e("OTA", pathBIN);
                boolean bUpdate = updateBin(pathBIN, ipESP32);
                if (bUpdate) {
                    Log.e("OTA", "Success !");
                    SendToast("Firmware Flash Success !");
                }
                else {
                    Log.e("OTA", "Failed !");
                    SendToast("Firmware Flash Failed !");
                }
            }
            catch (Exception ex) {
                Log.e("OTA", ex.toString());
                SendToast(ex.toString());
            }
        }).start();

    }

    /**
     * Sends a four-byte length header, streams the file, waits for one reply byte and then deletes
     * the file. Returns false when the file is absent or any step throws, including a failed
     * connect to port 8080.
     */
    private boolean updateBin(String flashFile, String ipESP32) {
        try {
            File file = new File(flashFile);
            if(!file.isFile()){
                return false;
            }

            Socket socket = new Socket(ipESP32, 8080);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            OutputStream outputStream = socket.getOutputStream();

            // The header carries the size big-endian; for example, a 1,048,576-byte image is sent
            // as 00 10 00 00.
            int nFileSize = (int) file.length();

            // Send the firmware size first as a 4-byte big-endian header
            byte[] fileSize = new byte[]{
                    (byte)((nFileSize>>24) & 0xFF),
                    (byte)((nFileSize>>16) & 0xFF),
                    (byte)((nFileSize>>8) & 0xFF),
                    (byte)(nFileSize & 0xFF)
            };
            outputStream.write(fileSize);
            outputStream.flush();

            InputStream inputStream = new FileInputStream(file);

            // iCount counts reads, not bytes. A 1 MB file typically takes 256 reads of 4 KB,
            // giving progress toasts at 50, 100, 150, 200 and 250.
            byte[] buffer = new byte[4 * 1024];
            int nRead;
            int iCount = 0;

            while ((nRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, nRead);
                outputStream.flush();
                iCount++;
                if (iCount % 50 == 0)
                {
                    Log.e("OTA", "writing " + iCount + " blocks ...");
                    SendToast("Firmware writing " + iCount + " blocks ...");
                }
            }
            inputStream.close();

            // The final count is reported once more because the total is usually not a multiple of
            // 50.
            Log.e("OTA", "writing " + iCount + " blocks ...");
            SendToast("Firmware writing " + iCount + " blocks ...");
            // Wait for the device to acknowledge before closing
            InputStream inputStreamResp = socket.getInputStream();
            // Blocks until the device sends one byte or closes the connection; the value read is
            // not checked.
            inputStreamResp.read();
            socket.close();

            // The image is deleted once a flash gets this far, but the field still holds the
            // marker, so the next flash returns false at the isFile check until a new download.
            if (file.isFile()){
                file.delete();
            }
            return true;
        } catch (Exception e) {
            Log.e("OTA", e.toString());
            return false;
        }
    }
}
