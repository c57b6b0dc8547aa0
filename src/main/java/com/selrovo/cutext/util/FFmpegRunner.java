/*
 * Copies a bundled ffmpeg executable out of the app's assets into its files directory and runs
 * command lines against it as a child process, returning what the process wrote to its error
 * stream. installFfmpeg has to run first, since it fills the shared static ffmpegPath that
 * runFfmpeg prepends to commands and runProcess checks before starting anything. When starting the
 * process fails with a permission error, runProcess tries chmod 755 on the binary and runs the
 * command once more. Failures are reported inside the returned text instead of being thrown.
 */
package com.selrovo.cutext.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class FFmpegRunner {
    
    /**
     * Stays empty until installFfmpeg stores a path; while it is empty, runProcess returns the
     * setup failure message and installFfmpeg tries the copy again on its next call.
     */
    public static String ffmpegPath = "";
    
    public static String runFfmpeg(String command) {
        
        // Prepend the ffmpeg path unless the command already contains it.
        String[] args;
        // With an empty ffmpegPath this test is true for any command, so the command is split
        // unchanged and runProcess then reports the setup failure.
        if (command.contains(ffmpegPath)) {
            args = command.split(" ");
        }
        else {
            // Splitting on single spaces turns "-i in.mp4 out.mp4" into the path followed by three
            // arguments, and two adjacent spaces yield an empty argument.
            args = (ffmpegPath + " " + command).split(" ");
        }
        
        // A newline in the first argument that has one stands for a space inside that argument
        for (int i = 0; i < args.length; i++) {
            if (args[i].contains("\n")) {
                args[i] = args[i].replace("\n", " ");
                // Because of the break, later arguments keep their newlines.
                break;
            }
        }
        
        return runProcess(args);
    }
    
    private static String runProcess(String[] args) {
        String resmsg = "";
        
        if (ffmpegPath.equals("") || ffmpegPath == null)
            return "FFmpeg setup failed.";
        
        try {
            
            // exec with an array starts the program directly without a shell, so quote characters
            // in the command are passed through literally.
            Process process = Runtime.getRuntime().exec(args);
            
            // Only the error stream is read, to its end, before waitFor; each line is prefixed
            // with a newline, so a non-empty result starts with one.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = "";
            resmsg = "";
            
            while ((line = reader.readLine()) != null) {
                resmsg += "\n" + line;
            }
            reader.close();
            process.waitFor();
            process.destroy();
            
        }
        catch (IOException e) {
            
            // The permission case is recognised by text in the exception message, not by its type.
            if (e.toString().contains("Permission")) {
                
                try {
                    
                    // Maybe we just need to chmod 
                    Process process = Runtime.getRuntime().exec("chmod 755 " + ffmpegPath);
                    
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line = "";
                    
                    while ((line = reader.readLine()) != null) {
                        resmsg += "\n" + line;
                    }
                    reader.close();
                    process.waitFor();
                    process.destroy();
                    
                    // Now run the command again
                    process = Runtime.getRuntime().exec(args);
                    reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    
                    while ((line = reader.readLine()) != null) {
                        resmsg += "\n" + line;
                    }
                    
                    resmsg += "\n\n*** chmod tried ***";
                    
                    reader.close();
                    process.waitFor();
                    process.destroy();
                    
                }
                catch (IOException ex) {
                    
                    resmsg += "\n\n*** chomod tried but..*** \n" + ex.toString();
                    
                }
                catch (Exception ex) {
                    
                    resmsg += "\n\n*** chomod tried but..*** \n" + ex.toString();
                    
                }
                
            }
            
            // Appended after any retry output, so the result ends with the first exception and the
            // binary's size in bytes, which File.length gives as 0 for a missing file.
            resmsg += "\n\n***" + e.toString();
            resmsg += "FFmpeg.length: " + new File(ffmpegPath).length();
            
        }
        catch (Exception e) {
            
            resmsg += "\n\n***" + e.toString();
            
        }
        
        return resmsg;
    }
    
    /** Copies the bundled ffmpeg binary from the assets into the files directory, makes it executable and remembers its path. */
    public static void installFfmpeg(Context context) {
        
        if (ffmpegPath.equals("")) {
            
            AssetManager assetManager = context.getAssets();
            
            InputStream in = null;
            OutputStream out = null;
            File destination;
            String resultPath = "";
            
            try {
                in = assetManager.open("ffmpeg/ffmpeg");
                destination = new File(context.getFilesDir(), "ffmpeg");
                // An existing file of the asset's length is reused as it is, with no copy or chmod;
                // a shorter one, left by a copy cut short, is copied again. runProcess retries
                // chmod if it then hits a permission error.
                if (destination.exists() && destination.length() == in.available()) {
                    resultPath = destination.getAbsolutePath();
                }
                else {
                    out = new FileOutputStream(destination);
                    copyStream(in, out);
                    resultPath = destination.getAbsolutePath();
                    
                    // Make it executable
                    Process process = Runtime.getRuntime().exec("chmod 755 " + resultPath);
                    // Only waits for chmod to finish; its output is not read.
                    process.waitFor();
                    process.destroy();
                }
                
            }
            catch (Exception e) {
                // A failure before resultPath is set leaves it empty, so ffmpegPath stays empty; a
                // failure in chmod after that keeps the path, and the chmod retry in runProcess
                // covers the permission.
                Log.e("tag", "Failed to copy asset file: " + "ffmpeg/ffmpeg", e);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (Exception e) {
                        // NOOP
                    }
                }
                
            }
            
            ffmpegPath = resultPath;
        }
    }
    
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        
        // Only the count returned by each read is written, since the last read usually fills just
        // part of the buffer.
        byte[] buffer = new byte[1024];
        int read;
        
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
}
