/*
 * Supplies the Android side of file access: reading a bundled model graph from the app's assets
 * and reporting a worker thread count derived from the CPU core count. The count is computed once
 * at class load and shared by every instance, and loadLibrary does nothing here.
 */
package com.milera.iasnative.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.milera.iasnative.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * 安卓特有的文件读取
 */
public class AndroidFile implements FileInterface {
    private Context context;
    public static int coreThreadNUm = getNunThread();
    public  AndroidFile(Context context) {
        this.context = context;
    }

    @Override
    public byte[] readGraph() {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream stream = assetManager.open("mnist_model_graph.pb");
            // The buffer is sized from available() and filled by one read; on IOException null is
            // returned.
            int length = stream.available();
            byte [] data = new byte[length];
            stream.read(data);
            stream.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadLibrary(String libraryName) {
    }

    @Override
    public int coreThreadSize() {
        return coreThreadNUm;
    }

    /**
     * Leaves cores free: 4 cores give 3, 8 give 6, 2 stay 2, and any other count n gives n-1, so 6
     * gives 5.
     */
    private static int getNunThread(){
        int numCores = new GetNumCores().getNumCores();
        if(numCores == 4){
            numCores = 3;
        }else if(numCores == 8){
            numCores = 6;
        }else if(numCores == 2){
            numCores = 2;
        }else {
            numCores = numCores -1;
        }
        return numCores;
    }
}
