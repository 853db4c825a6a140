/*
 * File browser over external storage, with an export and an import mode chosen by an intent extra.
 * showFolder rebuilds two lists kept in step: the File entries and their display names in the
 * adapter. A tap opens a folder, or in import mode imports a tapped .xml file. Export writes the
 * live disabled state of every stored package to a fixed file name in the current folder. Import
 * checks the whole file first, then disables each named package through PackageActions and
 * broadcasts a refresh.
 */
package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.model.PackageRecord;

import io.realm.Realm;

import ixdetec.tabs.com.iotapplication.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Browses the folders of external storage. Opened with the "importexport" extra: "export" shows
 * a button that writes the disabled packages to an XML file in the folder shown; "import" makes a
 * tapped .xml file disable every package it lists.
 */
public class FileexplorerActivity extends AppCompatActivity {
    private static final String EXPORT_FILE_NAME = "disabled_packages.xml";

    /**
     * Fixed when the activity is constructed. The ".." entry is never offered at this folder, so
     * browsing cannot go above it.
     */
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Parallel to the adapter's rows: position i in both refers to the same file, which is how a
     * tap is mapped back to a File.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The folder currently shown, which is also where an export is written.
     */
    private File folder;
    private boolean exportMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileexplorer);
        // Any value other than "export", including a missing extra, gives import mode.
        exportMode = "export".equals(getIntent().getStringExtra("importexport"));

        Button exportButton = findViewById(R.id.button_export);
        exportButton.setVisibility(exportMode ? View.VISIBLE : View.GONE);
        exportButton.setOnClickListener(v -> exportDisabledPackages());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.file_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        showFolder(root);
    }

    /** Lists the subfolders and .xml files of the folder, with ".." first below the root. */
    private void showFolder(File dir) {
        folder = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (!dir.equals(root)) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null for a folder it cannot read, which then shows only "..".
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // The suffix check ignores case, so "LIST.XML" is offered too.
                if (file.isDirectory() || file.getName().toLowerCase().endsWith(".xml")) {
                    entries.add(file);
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
    }

    private void open(File file) {
        if (file.isDirectory()) {
            showFolder(file);
        } else if (!exportMode) {
            importPackages(file);
        }
    }

    private void exportDisabledPackages() {
        Realm.init(this);
        StringBuilder xml = new StringBuilder("<packages>\n");
        int count = 0;
        // try-with-resources closes this Realm instance when the loop ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            for (PackageRecord record : realm.where(PackageRecord.class).findAll()) {
                // The disabled state is asked of the device policy for each record, not taken from
                // the stored row.
                if (PackageActions.getInstance().isPackageDisabled(record.getPackageName(), this)) {
                    xml.append("    <package name=\"").append(record.getPackageName()).append("\"/>\n");
                    count++;
                }
            }
        }
        xml.append("</packages>\n");
        // An existing file with this name in the current folder is overwritten.
        File file = new File(folder, EXPORT_FILE_NAME);
        try (Writer writer = new FileWriter(file)) {
            writer.write(xml.toString());
        } catch (IOException e) {
            showMessage(getString(R.string.export_failed, file.getAbsolutePath()));
            return;
        }
        // Re-listing makes the newly written file appear.
        showFolder(folder);
        showMessage(getString(R.string.export_done, count, file.getAbsolutePath()));
    }

    /**
     * The whole file is read before anything changes: a file that is not a <packages> list of
     * named <package> elements is reported and nothing is disabled.
     */
    private void importPackages(File file) {
        List<String> names = new ArrayList<>();
        try {
            // A file that is not well-formed XML makes parse throw, which goes to the catch below.
            Element packages = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            if (!packages.getTagName().equals("packages")) {
                throw new IllegalArgumentException(packages.getTagName());
            }
            // getElementsByTagName finds package elements at any depth under the root, not only
            // direct children.
            NodeList nodes = packages.getElementsByTagName("package");
            for (int i = 0; i < nodes.getLength(); i++) {
                // getAttribute returns "" when the attribute is missing, so a package element
                // without a name rejects the whole file.
                String name = ((Element) nodes.item(i)).getAttribute("name");
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("package without name");
                }
                names.add(name);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.import_not_valid, file.getName()));
            return;
        }
        int count = 0;
        for (String name : names) {
            // Only packages whose state actually changed are counted, so names already disabled
            // add nothing. Each change may also show a toast unless "disable_tost" is set.
            if (PackageActions.getInstance().disablePackage(name, this)) {
                count++;
            }
        }
        showMessage(getString(R.string.import_done, count));
        // Sent with the action "refresh_database" only after an import was attempted, so receivers
        // can reload the lists.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh_database"));
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
