package com.iflytek.uvoice;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.iflytek.common.system.PathManager;

/**
 * The app's Application: prepares the cache folder and Fresco (Java memory and transcoder, no
 * native code).
 */
public class UVoiceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PathManager.init(this);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
    }
}
