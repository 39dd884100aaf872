package lt.lanlelin.protegus_gator.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SwitchIconsResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import api.ApiClient;

/**
 * Atsisiunčia naujų jungiklių ikonas iš serverio.
 *
 */

public class IntentServiceGetSwitchIcons extends JobIntentService {

    /**
     * Debug logging hook, currently does nothing.
     * @param message Log message
     */
    private void log(String message) {
    }

    /**
     * Download file from server.
     * This is a synchronous method, must be executed in background.
     * @param remoteFileURL full file URL
     * @param toLocalFileURL local file path
     */
    private void downloadFile(String remoteFileURL, String toLocalFileURL) {
        URL url = null;
        URLConnection connection = null;

        try {
            url = new URL(remoteFileURL);

            connection = url.openConnection();

            // Define InputStreams to read from the URLConnection.
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Read bytes to the Buffer until there is nothing more to read(-1).
            int current = 0;
            // Copies one byte at a time into memory, so the whole icon is held in RAM before the
            // file is written; nothing reaches disk until the read finishes.
            while ((current = bufferedInputStream.read()) != -1) {
                byteArrayOutputStream.write(current);
            }
            bufferedInputStream.close();

            // The file is opened only after the whole icon was read, so a failed download leaves
            // no empty icon.png behind. Any exception is swallowed, and the caller cannot tell
            // success from failure.
            FileOutputStream fileOutputStream = new FileOutputStream(toLocalFileURL);
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.close();
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    /**
     * Job id 4 is this service's enqueueWork id; every enqueue for this class must keep using the
     * same id.
     */
    public static void start(Intent intent, Context context) {
        JobIntentService.enqueueWork(
                context, IntentServiceGetSwitchIcons.class, 4, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        downloadSwitchIcons(intent);
    }

    /**
     * Handle intent.
     * @param intent work intent
     */
    protected void downloadSwitchIcons(Intent intent) {
        // Lists the integer-named icon folders already on disk and sends their numbers to the
        // server, then downloads only the icons it reports back.
        if (intent != null) {
            // Patikrinti ar Switch Icons folderis egzistuoja.
            // TODO: parašyti funkciją patikrinti viskam esant tvarkoj

            // Sukuriamas nuorodas į jungiklių ikonų foldelius.
            File root = getApplicationContext().getFilesDir();
            // Every icon lives under files/switch_icons/<number>/{on,off}/icon.png; other code
            // that reads icons depends on this layout.
            File f = new File(root, "/switch_icons");
            if (!f.exists()) {
                if (!f.mkdir()) {
                    log("Could not create switch icon folder. Cannot download any icons.");
                    return;
                }
            }

            File[] files = f.listFiles();
            List<Integer> filenames = new ArrayList<Integer>();
            // listFiles() can return null if the folder cannot be read; the loop assumes it is a
            // readable directory.
            for (File file : files) {
                // Only directories whose names parse as integers count as known icons. A folder
                // named "abc" is logged and skipped, and plain files are ignored.
                if (file.isDirectory()) {
                    try {
                        // Tikrinama ar katalogas pavadintas tinkamo pavadinimo.
                        // t.y. sveikuoju skaičiumi
                        filenames.add(Integer.parseInt(file.getName()));
                    } catch (Exception e) {
                        if (e.getMessage() == null) {
                            log("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
                        } else {
                            log("Ikonos katalogo numeris negeras: " + e.getMessage());
                        }
                    }
                }
            }

            // Į skuriatą paverčiam masyvą
            int[] filenamesArray = new int[filenames.size()];

            for (int i = 0; i < filenamesArray.length; i++) {
                filenamesArray[i] = filenames.get(i);
            }

            // Sukuriamas į serverio pusę orientuotas užklausimas
            // priimti ikonas pavaizduotas skaičiais byloje filenamesArray[]
            Call<SwitchIconsResult> getSwitchIcons = ApiClient
                    .getInstance()
                    .getSwitchIconsV2(filenamesArray);

            try {
                // Check if switch icon needs update.
                log("Getting switch icons...");
                Response<SwitchIconsResult> response = getSwitchIcons.execute();

                if (response.isSuccess()) {
                    log("Success");

                    SwitchIconsResult switchIcons = response.body();
                    String icons = switchIcons.getIcons();

                    // An empty string or "[]" means nothing is new. Any other value must be a JSON
                    // object keyed by icon number, or the JSONObject constructor throws.
                    if (icons.equals("[]") || icons.equals("")) {
                        log("No new icons to download.");
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(switchIcons.getIcons());
                    int[] newIcons = switchIcons.getNumbers();
                    // Every number from getNumbers() must be a key in the icons object; a missing
                    // key throws and aborts the remaining downloads.
                    for (int i : newIcons) {
                        log("Handle icon number " + String.valueOf(i));
                        JSONObject iconObject = jsonObject.getJSONObject(String.valueOf(i));

                        // Check if directory exists.
                        root = getApplicationContext().getFilesDir();
                        f = new File(root, "/switch_icons/" + String.valueOf(i));
                        log("Check dir " + f.getPath());
                        if (!f.exists()) {
                            log("Creating...");
                            f.mkdir();
                        }
                        // Directory has been created.
                        if (f.exists() && f.isDirectory()) {
                            log("Good");
                            // Subdirectory on.
                            File on = new File(f.getPath(), "/on");
                            log("Check dir " + on.getPath());
                            if (!on.exists()) {
                                log("Creating...");
                                on.mkdir();
                            }
                            if (on.exists() && on.isDirectory()) {
                                log("Good");
                                log("Downloading image file " + iconObject.getString("1").replace(".svg", ".png") + " ...");
                                downloadFile(
                                        "https://api.switchhub.example//" + iconObject.getString("1").replace(".svg", ".png"),
                                        on.getPath() + "/icon.png");
                                log("Done");
                            }

                            // Subdirectory off.
                            File off = new File(f.getPath(), "/off");
                            log("Check dir " + off.getPath());
                            if (!off.exists()) {
                                log("Creating...");
                                off.mkdir();
                            }
                            if (off.exists() && off.isDirectory()) {
                                log("Good");
                                log("Downloading image file " + iconObject.getString("0").replace(".svg", ".png") + " ...");
                                downloadFile(
                                        "https://api.switchhub.example//" + iconObject.getString("0").replace(".svg", ".png"),
                                        off.getPath() + "/icon.png");
                                log("Done");
                            }
                        }

                    }
                } else {
                    log("Failed");
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }
}
