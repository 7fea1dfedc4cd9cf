/*
 * Detects infant crying from the microphone using a TensorFlow Lite audio classifier. The model is
 * fetched over HTTP into app storage, checked against an MD5 digest, and kept there.
 * startDetection is the entry point: when no valid stored model exists, it downloads one on a
 * single-thread executor, and the completion callback, posted to the main looper, loads the
 * interpreter and starts audio; otherwise it loads the interpreter if needed and starts audio at
 * once. A background thread reads up to one second of 16 kHz mono PCM per pass, runs inference,
 * and feeds the cry-class score to a debounce and cooldown state machine that notifies the
 * listener. The recorder and interpreter are shared with that thread under inferenceLock, and
 * every listener call runs on the main thread.
 */
package com.veldevio.ipcam.sdk.babycry;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

public class BabyCryDetector {
    private static final String TAG = "BabyCryDetector";

    private static final String MODEL_FILENAME = "yamnet.tflite";
    private static final String LABELS_FILENAME = "yamnet_class_map.csv";
    private static final String BABY_CRY_LABEL = "Baby cry, infant cry";

    private static final int SAMPLE_RATE = 16000; // YAMNet 需要 16k Hz
    private static final int RECORDING_LENGTH = SAMPLE_RATE; // 1.0 秒录音
    /**
     * A cry-class score at or above 0.3 counts as a hit, a score of 0.6 (twice the threshold)
     * counts double, and a score under 0.21 (0.7 of the threshold) ends a cry already flagged.
     */
    private static final float CRY_DETECTION_THRESHOLD = 0.3f;

    /**
     * Cooldown is counted in inference passes, not wall-clock seconds: processDetectionResult
     * decrements it once per call, and each audio pass also sleeps one second, so 30 passes span
     * at least 30 seconds.
     */
    private static final int COOLDOWN_SECONDS = 30;
    private static final int CONSECUTIVE_DETECTIONS_REQUIRED = 2;
    /**
     * Debounce state, changed by processDetectionResult on the audio thread and reset by
     * startAudioDetection before each new thread starts.
     */
    private int consecutiveDetections = 0;
    private boolean isCryCurrentlyDetected = false;
    private int cooldownCounter = 0;
    /**
     * Held around each inference and around stopping the recorder or closing the interpreter, so
     * neither is torn down while run is in progress.
     */
    private final Object inferenceLock = new Object();
    private boolean isRecording = false;
    private Interpreter tflite;
    private AudioRecord recorder;
    /**
     * Position of the cry class in the model's output row; it stays -1 until initializeModel
     * resolves it from the labels, a fixed fallback, or a clamp to the output size.
     */
    private int babyCryIndex = -1;
    private List<String> labels;
    /**
     * Tensor shapes read from the model; inputSize and outputSize are their element products and
     * size the input and output arrays built on each pass.
     */
    private int[] inputShape,outputShape;
    private int inputSize, outputSize;
    private Context context;
    private BabyCryListener listener;
    /**
     * Main-looper handler; listener calls are posted through it so listeners run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    // 模型下载相关
    private static final String model_url = "https://storage.example/v0/model-bucket/model%2Fyamnet.tflite?token=YOUR_STORAGE_TOKEN";
    /**
     * Hex MD5 that a stored or downloaded model file must match; compared case-insensitively
     * against the computed digest.
     */
    private static final String EXPECTED_MODEL_MD5 = "53a7170724865dcda0c12bd27ba50f31";
    /**
     * A single worker thread, so downloads run one at a time off the caller's thread; release
     * shuts it down.
     */
    private ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private boolean isModelDownloaded = false;
    /**
     * Set on the calling thread before the task is queued and cleared by the worker on success or
     * failure, so a second call while a download runs returns without invoking its callback.
     */
    private boolean isDownloading = false;
    
    public BabyCryDetector(Context context, BabyCryListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * 计算文件的MD5值
     */
    private String calculateFileMD5(File file) {
        // Streams the file through MD5 in 8 KB chunks and renders the 16-byte digest as 32
        // lowercase hex digits, two per byte (a byte 0x0a becomes "0a"); any read or algorithm
        // failure returns null, which callers treat as a mismatch.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }
            fis.close();
            
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "计算文件MD5失败", e);
            return null;
        }
    }
    
    /**
     * 检查模型文件是否存在并验证完整性
     */
    private boolean isModelFileExists() {
        // A missing, empty, unreadable or mismatched file yields false, and a mismatched file is
        // deleted so the next startDetection downloads a fresh copy; the whole file is rehashed on
        // every call.
        File modelFile = new File(context.getFilesDir(), MODEL_FILENAME);
        if (!modelFile.exists() || modelFile.length() == 0) {
            Log.d(TAG, "模型文件不存在或为空");
            return false;
        }
        
        // 验证MD5
        String actualMD5 = calculateFileMD5(modelFile);
        if (actualMD5 == null) {
            Log.e(TAG, "无法计算模型文件MD5值");
            return false;
        }
        
        if (!EXPECTED_MODEL_MD5.equalsIgnoreCase(actualMD5)) {
            Log.w(TAG, "模型文件MD5值不匹配，期望: " + EXPECTED_MODEL_MD5 + ", 实际: " + actualMD5);
            Log.d(TAG, "删除无效的模型文件");
            try {
                if (modelFile.delete()) {
                    Log.d(TAG, "成功删除无效的模型文件");
                } else {
                    Log.w(TAG, "删除无效的模型文件失败");
                }
            } catch (Exception e) {
                Log.e(TAG, "删除无效的模型文件时发生异常", e);
            }
            return false;
        }
        
        Log.d(TAG, "模型文件存在且MD5值正确");
        return true;
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // A missing connectivity service or no connected active network counts as offline.
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
    
    /**
     * 下载模型文件
     */
    private void downloadModelFile(DownloadCallback callback) {
        // The busy flag is checked first, so a request made during a download is dropped and its
        // callback is never called.
        if (isDownloading) {
            return;
        }
        
        // An offline device fails at once through the callback on the main thread, and the busy
        // flag is left untouched.
        if (!isNetworkAvailable()) {
            Log.e(TAG, "网络不可用，无法下载模型文件");
            handler.post(() -> callback.onDownloadComplete(false, "网络不可用，请检查网络连接"));
            return;
        }
        
        isDownloading = true;
        downloadExecutor.execute(() -> {
            try {
                Log.d(TAG, "开始下载模型文件...");
                
                URL url = new URL(model_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                // Any status other than 200 throws into the catch below, which clears the busy
                // flag and reports the message.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("下载失败，HTTP响应码: " + responseCode);
                }
                
                // 获取文件总大小
                long totalSize = connection.getContentLength();
                Log.d(TAG, "模型文件大小: " + totalSize + " bytes");
                
                // 创建输出文件
                File modelFile = new File(context.getFilesDir(), MODEL_FILENAME);
                // The file is written in place under the model name. A partial or bad file is
                // caught by the MD5 check here and in isModelFileExists. Both streams and the
                // connection are closed also when the read fails.
                try (FileOutputStream outputStream = new FileOutputStream(modelFile);
                     InputStream inputStream = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long downloadedBytes = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;

                        // 更新进度
                        if (totalSize > 0) {
                            // The long product keeps the multiplication from overflowing; for
                            // example, 1,000,000 of 4,000,000 bytes gives 100,000,000 / 4,000,000
                            // = 25. An event is posted for every chunk read, so the same
                            // percentage can repeat many times.
                            int progress = (int) (downloadedBytes * 100 / totalSize);
                            Log.d(TAG, "下载进度: " + progress + "%");

                            if (listener != null) {
                                handler.post(() -> listener.onDownloadProgress(progress));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                
                // 校验下载文件的MD5
                String downloadedMD5 = calculateFileMD5(modelFile);
                if (downloadedMD5 == null || !EXPECTED_MODEL_MD5.equalsIgnoreCase(downloadedMD5)) {
                    Log.w(TAG, "下载的模型文件MD5值不匹配，期望: " + EXPECTED_MODEL_MD5 + ", 实际: " + downloadedMD5);
                    if (!modelFile.delete()) {
                        Log.w(TAG, "删除无效的模型文件失败");
                    }
                    throw new IOException("模型文件校验失败");
                }
                
                Log.d(TAG, "模型文件下载完成");
                isModelDownloaded = true;
                isDownloading = false;
                
                // The callback runs on the main looper, so the interpreter setup and audio start
                // it triggers run there too.
                handler.post(() -> callback.onDownloadComplete(true, null));
                
            } catch (Exception e) {
                Log.e(TAG, "下载模型文件失败", e);
                isDownloading = false;
                
                handler.post(() -> callback.onDownloadComplete(false, e.getMessage()));
            }
        });
    }

    // 模型初始化成功后，提取labels并查找"Baby cry, infant cry"索引
    private boolean initializeModel() {
        // Builds a single-threaded interpreter over the memory-mapped stored model, takes sizes
        // from the shapes of input and output tensor 0, then loads labels from assets; any
        // exception is posted to the listener and returns false.
        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(1);

            // 从下载的模型文件加载
            MappedByteBuffer modelBuffer = loadModelFileFromStorage(MODEL_FILENAME);
            tflite = new Interpreter(modelBuffer, options);

            // 获取输入输出张量信息
            Tensor inputTensor = tflite.getInputTensor(0);
            Tensor outputTensor = tflite.getOutputTensor(0);

            inputShape = inputTensor.shape();
            outputShape = outputTensor.shape();

            Log.d(TAG, "Input shape: " + Arrays.toString(inputShape));
            Log.d(TAG, "Output shape: " + Arrays.toString(outputShape));

            // 检查输入形状并计算总大小
            if (inputShape.length < 1) {
                throw new IllegalStateException("Invalid input tensor shape");
            }
            // inputSize is the product of all dimensions: a shape of [16000] gives 16000, and [1,
            // 16000] gives 16000 as well.
            inputSize = 1;
            for (int dim : inputShape) {
                inputSize *= dim;
            }

            // 计算输出总大小
            outputSize = 1;
            for (int dim : outputShape) {
                outputSize *= dim;
            }

            Log.d(TAG, "Input size: " + inputSize + ", Output size: " + outputSize);

            // 加载标签
            labels = loadLabels(LABELS_FILENAME);            babyCryIndex = findLabelIndex(BABY_CRY_LABEL);
            // When the label is absent, the index falls back to the fixed value 20 and is then
            // clamped below; with a 10-element output, 20 becomes 9.
            if (babyCryIndex == -1) {
                babyCryIndex = 20;
                Log.w(TAG, "无法在标签中找到婴儿哭声标签，使用默认索引: " + babyCryIndex);
            }

            // 验证索引是否在输出范围内
            if (babyCryIndex >= outputSize) {
                Log.w(TAG, "婴儿哭声索引超出输出范围，调整为: " + (outputSize - 1));
                babyCryIndex = outputSize - 1;
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "模型初始化失败", e);
            if (listener != null) {
                handler.post(() -> listener.onError("模型初始化失败: " + e.getMessage()));
            }
            return false;
        }
    }
    
    // 下载回调接口
    private interface DownloadCallback {
        void onDownloadComplete(boolean success, String message);
    }

    /**
     * Returns true both when audio has started and when a download was queued; in the second case
     * the outcome arrives later through the listener as detections or onError. With a verified
     * file and an interpreter already loaded, it goes straight to starting audio.
     */
    public boolean startDetection() {
        // 检查模型文件是否存在
        if (!isModelFileExists()) {
            Log.d(TAG, "模型文件不存在，开始下载...");
            
            if (listener != null) {
                handler.post(() -> listener.onDownloadStarted());
            }
            
            // 下载模型文件
            downloadModelFile(new DownloadCallback() {
                @Override
                public void onDownloadComplete(boolean success, String message) {
                    if (success) {
                        Log.d(TAG, "模型下载成功，开始初始化...");
                        // 下载完成后初始化模型
                        if (initializeModel()) {
                            startAudioDetection();
                        }
                    } else {
                        Log.e(TAG, "模型下载失败: " + message);
                        if (listener != null) {
                            listener.onError("模型下载失败: " + message);
                        }
                    }
                }
            });
            
            return true; // 返回true表示正在处理中
        } else {
            // 模型文件已存在，检查是否需要初始化
            if (tflite == null) {
                if (!initializeModel()) {
                    return false;
                }
            }
            
            return startAudioDetection();
        }
    }
    
    /**
     * Requires a loaded interpreter and the RECORD_AUDIO permission, then replaces any running
     * recorder with a new one whose buffer is the platform minimum for 16 kHz mono 16-bit PCM.
     */
    private boolean startAudioDetection() {
        if (tflite == null) {
            if (listener != null) {
                handler.post(() -> listener.onError("检测器未初始化"));
            }
            return false;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                handler.post(() -> listener.onError("没有麦克风权限"));
            }
            return false;
        }

        try {
            // A detection already running is stopped first, so its recorder is released.
            stopDetection();
            recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize
            );

            // A recorder that fails to initialize is released at once and never started.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
                if (listener != null) {
                    handler.post(() -> listener.onError("AudioRecord初始化失败"));
                }
                return false;
            }

            recorder.startRecording();
            // isRecording is set only after startRecording succeeds; the audio thread tests it on
            // each pass.
            isRecording = true;
            
            // 重置检测状态
            isCryCurrentlyDetected = false;
            consecutiveDetections = 0;
            cooldownCounter = 0;

            // 开启后台线程处理音频
            // The thread reads only its own recorder and ends once a stop or a new start has
            // replaced it, even if a restart set isRecording again while it slept.
            AudioRecord record = recorder;
            new Thread(() -> {
                // 录制一整段音频后再推理
                short[] audioBuffer = new short[Math.min(RECORDING_LENGTH, inputSize)];
                while (isRecording && recorder == record) {
                    try {
                        int numRead = record.read(audioBuffer, 0, audioBuffer.length);
                        if (numRead > 0) {
                            // 转换为 float 输入
                            float[] input = new float[inputSize];
                            for (int i = 0; i < Math.min(numRead, inputSize); i++) {
                                // Scales 16-bit samples to about [-1, 1]; a sample of 16384
                                // becomes about 0.5. Elements past the samples read stay zero, so
                                // a short read or a longer input tensor is zero-padded.
                                input[i] = audioBuffer[i] / 32767.0f;
                            }
                            
                            // 填充剩余部分
                            for (int i = numRead; i < inputSize; i++) {
                                input[i] = 0.0f;
                            }

                            // 二维输出缓冲区
                            float[][] output = new float[1][outputSize];

                            // 运行推理 - 保护模型访问
                            synchronized (inferenceLock) {
                                // Rechecked under the lock because stopDetection or release may
                                // have run since the loop condition was tested.
                                if (tflite != null && isRecording && recorder == record) {
                                    try {
                                        tflite.run(input, output);

                                        if (babyCryIndex < output[0].length) {
                                            float babyCryProb = output[0][babyCryIndex];
                                            Log.d(TAG, "confidence = " + babyCryProb);
                                            processDetectionResult(babyCryProb);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "推理过程中发生错误", e);
                                        if (listener != null) {
                                            handler.post(() -> listener.onError("推理错误: " + e.getMessage()));
                                        }
                                    }
                                }
                            }
                        }                        // 控制采样频率 - 每秒检测一次
                        // Each pass takes the read time plus this second, and that pass is the
                        // unit the cooldown counts in.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "音频处理错误", e);
                        if (listener != null) {
                            handler.post(() -> listener.onError("音频处理错误: " + e.getMessage()));
                        }
                        break;
                    }
                }
            }).start();

            return true;

        } catch (Exception e) {
            Log.e(TAG, "开始检测失败", e);
            if (listener != null) {
                handler.post(() -> listener.onError("开始检测失败: " + e.getMessage()));
            }
            return false;
        }
    }

    /**
     * Runs once per inference on the audio thread. A score of 0.4 raises the count to 1, and a
     * second 0.4 on the next pass raises it to 2 and fires; a single 0.65 adds 2 at once and fires
     * immediately. Firing also needs no cry already flagged and a zero cooldown, and it sets the
     * cooldown to 30 passes. A score between 0.21 and 0.3 resets the count but keeps the cry
     * flagged; only a score below 0.21 clears it.
     */
    private void processDetectionResult(float babyCryProb) {
        // 更新冷却计数器
        if (cooldownCounter > 0) {
            cooldownCounter--;
        }

        if (babyCryProb >= CRY_DETECTION_THRESHOLD) {
            consecutiveDetections++;
            Log.d(TAG, "检测到可能的哭声，置信度: " + babyCryProb + ", 连续次数: " + consecutiveDetections);
            
            // 如果置信度很高，直接触发
            if (babyCryProb >= CRY_DETECTION_THRESHOLD * 2) {
                consecutiveDetections++;
            }
            
            // 检查是否达到触发条件
            if (consecutiveDetections >= CONSECUTIVE_DETECTIONS_REQUIRED && 
                !isCryCurrentlyDetected && cooldownCounter == 0) {
                
                isCryCurrentlyDetected = true;
                float finalProb = babyCryProb; // 在lambda中使用final变量
                if (listener != null) {
                    handler.post(() -> listener.onDetectionResult(finalProb));
                }
                cooldownCounter = COOLDOWN_SECONDS;
                Log.d(TAG, "触发哭声检测事件，置信度: " + finalProb);
            }
        } else {
            if (consecutiveDetections > 0) {
                Log.d(TAG, "重置连续检测计数");
                consecutiveDetections = 0;
            }
            
            // 如果置信度过低，重置检测状态
            if (isCryCurrentlyDetected && babyCryProb < CRY_DETECTION_THRESHOLD * 0.7f) {
                isCryCurrentlyDetected = false;
                Log.d(TAG, "哭声停止");
            }
        }
    }

    /**
     * isRecording is cleared before the lock is taken, so the audio thread's loop and in-lock
     * check stop further inference; the recorder is then stopped and released while no inference
     * holds the lock. With no recorder, only the flag changes.
     */
    public void stopDetection() {
        isRecording = false;
        
        // 同步停止recorder
        synchronized(inferenceLock) {
            if (recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                } catch (Exception e) {
                    Log.e(TAG, "停止录音时发生错误", e);
                } finally {
                    // Nulled even when stop or release throws, so the audio thread's recorder
                    // identity check fails and the thread exits.
                    recorder = null;
                }
            }
        }
    }

    /**
     * Stops audio, then closes the interpreter under the same lock so a running inference finishes
     * first, then shuts down the executor; a download already running still completes.
     */
    public void release() {
        stopDetection();
        
        // 同步释放TensorFlow Lite资源
        synchronized(inferenceLock) {
            if (tflite != null) {
                try {
                    tflite.close();
                } catch (Exception e) {
                    Log.e(TAG, "释放TensorFlow Lite资源时发生错误", e);
                } finally {
                    tflite = null;
                }
            }
        }
        
        // 关闭下载线程池
        if (downloadExecutor != null && !downloadExecutor.isShutdown()) {
            downloadExecutor.shutdown();
        }
    }

    // 从应用文件目录加载模型文件
    private MappedByteBuffer loadModelFileFromStorage(String modelFilename) throws IOException {
        // Maps the whole stored file read-only, from offset 0 to its current length.
        File modelFile = new File(context.getFilesDir(), modelFilename);
        // The mapping stays valid after the stream and channel are closed.
        try (FileInputStream inputStream = new FileInputStream(modelFile);
             FileChannel fileChannel = inputStream.getChannel()) {
            long startOffset = 0;
            long declaredLength = modelFile.length();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    // 从assets加载模型文件
    private MappedByteBuffer loadModelFile(String modelFilename) throws IOException {
        // Maps only the asset's own byte range, because an uncompressed asset sits at an offset
        // inside the package file; openFd fails for compressed assets.
        AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelFilename);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    /**
     * Keeps the third comma-separated field of each line; the split limit of 3 leaves commas
     * inside that field intact, so "Baby cry, infant cry" stays one label. Lines with fewer than
     * three fields are skipped, so list positions follow only the kept lines.
     */
    private List<String> loadLabels(String labelsFile) throws IOException {
        List<String> labels = new ArrayList<>();
        InputStream inputStream = context.getAssets().open(labelsFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while ((line = reader.readLine()) != null) {
            // CSV格式: index,mid,display_name，我们只需要display_name
            String[] parts = line.split(",", 3);
            if (parts.length > 2) {
                labels.add(parts[2]);
            }
        }
        reader.close();
        return labels;
    }

    /**
     * A case-insensitive linear search that returns the first matching position, or -1 when the
     * label is absent or the list is empty.
     */
    private int findLabelIndex(String label) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;  // 未找到
    }
}
