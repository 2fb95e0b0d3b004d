/*
 * Bukkit plugin that gives permitted senders chat commands to download a URL to a server path,
 * list a directory, delete a file or directory tree, and copy a file or folder. onEnable loads the
 * optional UUID whitelist from config and schedules a version listing check that can disable the
 * plugin. onCommand then gates player senders on that whitelist and every sender on a per-command
 * permission before dispatching to a private helper. Most helpers return one colored chat string
 * that onCommand sends back; /ls sends one message per returned line, detailed /rmdir also sends
 * progress lines, and /wget replies from an async task. Paths are used as given, relative to the
 * server's working directory.
 */
package net.welvitec.wget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Wget extends JavaPlugin {
	
	// UUIDs of players allowed to use the commands when the whitelist is required
    ArrayList<UUID> valids = new ArrayList<UUID>();
    
    // if require whitelist, stop users except those in valids[]
    boolean requireWhitelist = false;

	
	/**
	 * The listing check is scheduled with runTask, so it runs on a later server tick rather than
	 * inside enable; a true result, meaning this version is recalled, disables the plugin
	 * registered as "wget".
	 */
	public void onEnable() {
		this.getServer().getScheduler().runTask(this, new Runnable() {
			public void run() {
				if (checkWelviTecListing("wget", "1.3")) {
					getLogger().warning("Disabling plugin...");
					Bukkit.getServer().getPluginManager().disablePlugin(Bukkit.getServer().getPluginManager().getPlugin("wget"));
				}
			}
		});
		this.saveDefaultConfig();
		// valids is filled only when require-whitelist is true; each entry must be a full UUID
		// string, because UUID.fromString throws on malformed text and that exception propagates
		// out of onEnable.
		if (getConfig().getBoolean("require-whitelist")) {
			requireWhitelist = true;
			for (String s : getConfig().getStringList("whitelist")) {
				valids.add(UUID.fromString(s));
			}
		}
		// An IOException from Metrics is caught and ignored, so a statistics failure does not stop
		// the plugin from enabling.
		try {
		    Metrics metrics = new Metrics(this);
		    metrics.start();
		} catch (IOException e) {
		    // Failed to submit the stats :-(
		}
	}
	
	/**
	 * Returns true only when the listing marks this version as recalled; every other outcome,
	 * including any network or parse exception, returns false. Only lines beginning with
	 * pluginName are read, after stripping "pluginName-": for example "wget-latest=1.4" becomes
	 * "1.4", which differs from "1.3" and logs the outdated notice, while
	 * "wget-recalled-if-not=1.3" becomes "1.3", matches, and is ignored.
	 */
	private boolean checkWelviTecListing(String pluginName, String pluginVersion) {
		try {
			URL url = new URL("http://plugins.example/plugins.txt");

	        BufferedReader in = new BufferedReader(
	                                new InputStreamReader(url.openStream()));

			String read = "";
			ArrayList<String> sourceCode = new ArrayList<String>();
			while ((read = in.readLine()) != null) sourceCode.add(read);
			in.close();
			for (String s : sourceCode) {
				if (s.startsWith(pluginName)) {
					s = s.replace(pluginName+"-", "");
					if (s.startsWith("recalled-if-not=")) {
						s = s.replace("recalled-if-not=", "");
						// A value of false switches the recall off; any other value that differs
						// from the running version, ignoring case, triggers the recall and stops
						// scanning.
						if (!(s.equalsIgnoreCase("false")) && !pluginVersion.equalsIgnoreCase(s)) {
							getLogger().info("This version of "+pluginName+" has been recalled. You must use version "+s+" at least.");
							return true;
						}
					} else if (s.startsWith("message=")) {
						s = s.replace("message=", "");
						getLogger().info(s);
					} else if (s.startsWith("latest")) {
						s = s.replace("latest=", "");
						if (!(pluginVersion.equalsIgnoreCase(s))) {
							getLogger().info("Version outdated! Newest: "+s);
						}
					}
				}
			}
			return false;
		} catch(Exception e) {
			getLogger().info("Unable to connect to Sample Plugin listing. Will run anyway: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	// Handles /wget, /ls, /rm, /rmdir and /cp.
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// The whitelist applies only to Player senders; the console and other senders skip it and
		// go straight to the permission checks.
		if (requireWhitelist) {
			if (sender instanceof Player) {
			    if (!valids.contains(((Player)sender).getUniqueId())) {
			        sender.sendMessage(ChatColor.RED + "You must be on the UUID whitelist in order to use wget.");
			        return true;
			    }
			}
		}
		// Each branch checks its own wget.<command> permission before validating arguments;
		// onCommand returns true on every path, so Bukkit's own usage message is never triggered
		// and all help text comes from these replies.
		if (cmd.getName().equalsIgnoreCase("wget")) {
			if (!sender.hasPermission("wget.wget")) {
				sender.sendMessage(ChatColor.DARK_AQUA + "You do not have permission to use this command.");
				return true;
			}
			if (args.length != 2) {
				sender.sendMessage(ChatColor.DARK_AQUA + "Usage: /wget <url> <save-as> // <save-as> is the path of the file you want to save as. Put the desired location before the name (eg. newfile.jar for running folder or plugins/newfile.jar for plugins folder). FYI: The URL must point to an actual FILE (ie the URL must end with a file extention).");
				return true;
			}
			// downloads beside the server's main thread, so a large or slow download doesn't hold the server
			this.getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
				public void run() {
					// downloadFile catches every exception itself, so the sender always receives
					// exactly one reply from this task.
					sender.sendMessage(downloadFile(args[0], args[1]));
				}
			});
		} else if (cmd.getName().equalsIgnoreCase("ls")) {
			if (!sender.hasPermission("wget.ls")) {
				sender.sendMessage(ChatColor.DARK_AQUA + "You do not have permission to use this command.");
				return true;
			}
			if (args.length == 0) {
				sender.sendMessage(ChatColor.DARK_AQUA + "Usage: /ls <directory> [d] // list the contents of the directory. If you want the running directory, <directory> would be ~. If you want the plugins directory, <directory> would be plugins/. Append with 'd' to specify that you want a detailed listing (show subdirectory contents).");
				return true;
			}
			// Any second argument, not only 'd', turns on the recursive listing.
			boolean inDirectories = false;
			if (args.length > 1) {
				inDirectories = true;
			}
			// '~' is mapped to "." because File does not expand it; returning here keeps the
			// general call below from looking for a directory literally named ~.
			if (args[0].equalsIgnoreCase("~")) {
				for (String s : listDirectory(new File("."), "    ", inDirectories, false)) {
					sender.sendMessage(ChatColor.DARK_AQUA + s);
				}
				return true;
			}
			for (String s : listDirectory(new File(args[0]), "    ", inDirectories, false)) {
				sender.sendMessage(ChatColor.DARK_AQUA + s);
			}
		} else if (cmd.getName().equalsIgnoreCase("rm")) {
			if (!sender.hasPermission("wget.rm")) {
				sender.sendMessage(ChatColor.DARK_AQUA + "You do not have permission to use this command.");
				return true;
			}
			if (args.length == 0) {
				sender.sendMessage(ChatColor.DARK_AQUA + "Usage: /rm < file> // < file> is the name of the file you want to delete. Put the desired location before the name (eg. newfile.jar for running folder or plugins/newfile.jar for plugins folder).");
				return true;
			}
			sender.sendMessage(removeFile(new File(args[0])));
		} else if (cmd.getName().equalsIgnoreCase("rmdir")) {
			if (!sender.hasPermission("wget.rmdir")) {
				sender.sendMessage(ChatColor.DARK_AQUA + "You do not have permission to use this command.");
				return true;
			}
			if (args.length == 0) {
				sender.sendMessage(ChatColor.DARK_AQUA + "Usage: /rmdir <directory> [d]// <directory> is the name of the directory you want to delete. Append command with D to specify that you want detailed output (show all deleted files). Put the desired location (path) before the name (eg. newfile.jar for running folder or plugins/newfile.jar for plugins folder).");
				return true;
			}
			// Any second argument enables detailed output, which delete sends to the sender as
			// each entry is removed.
			if (args.length == 1) {
				sender.sendMessage(removeDirectory(new File(args[0]), sender, false));
			} else {
				sender.sendMessage(removeDirectory(new File(args[0]), sender, true));
			}
		}
		// This check stands apart from the else-if chain above, but the command names are
		// distinct, so at most one branch runs.
		if (cmd.getName().equalsIgnoreCase("cp")) {
			if (!sender.hasPermission("wget.cp")) {
				sender.sendMessage(ChatColor.DARK_AQUA + "You do not have permission to use this command.");
				return true;
			}
			if (args.length < 2) {
				sender.sendMessage(ChatColor.DARK_AQUA + "Usage: /cp <from> <to> // Copy the file located at <from> to <to>. Will replace files. Note: <from> and <to> must be paths to files relative to the server root.");
				return true;
			}
			sender.sendMessage(copyFile(new File(args[0]), new File(args[1])));
		}
		return true;
	}
	
	// Download file. Add http:// if necessary.
    private String downloadFile(String urlString, String to) {
		try {
			if (!(urlString.startsWith("http://") || urlString.startsWith("https://"))) {
				urlString = "http://" + urlString;
			}
			return downloadFileTrue(urlString, to);
		} catch (Exception e) {
			return ChatColor.RED + "ERROR: "+e.getMessage();
		}
	}

    
    // lists directories. lots of if statements!
	private ArrayList<String> listDirectory(File folder, String prefix, boolean inDirectories, boolean innerRun) {
		ArrayList<String> list = new ArrayList<String>();
		// Errors come back as a one-element list so the caller can send them like ordinary listing
		// lines.
		if (!(folder.exists())) {
			list.add(ChatColor.RED + "No such directory.");
			return list;
		}
		if (folder.isFile()) {
			list.add(ChatColor.RED + "That is a file, not a directory.");
			return list;
		}
		File[] listOfFiles = folder.listFiles();
		// The folder's own path is added only on the top-level call; recursive calls pass innerRun
		// as true to suppress it.
		if (!innerRun) {
			list.add(folder.getPath() + "/");
		}
		// Entries appear in the order listFiles returns them, which carries no sorting guarantee.
		for (File f : listOfFiles) {
			if (f.isFile()) {
				list.add(prefix + f.getName());
			} else if (f.isDirectory()) {
				if (inDirectories) {
					list.add(prefix + f.getName() + "/");
					// Indentation doubles per level: the default four spaces become eight for a
					// subdirectory's contents and sixteen one level deeper, so depth is shown by
					// width.
					for (String s : listDirectory(f, prefix + prefix, true, true)) {
						list.add(s);
					}
				} else {
					list.add(prefix + f.getName() + "/");
				}
			}
		}
		return list;
	}
	
	// deletes files
	private String removeFile(File file) {
		if (!file.exists()) {
			return ChatColor.RED + "No such file.";
		}
		if (file.isDirectory()) {
			return ChatColor.RED + "This is a directory. To prevent catastrophic accidents, directories are deleted with their own command, /rmdir.";
		}
		file.delete();
		return ChatColor.DARK_AQUA + "File deleted: " + file.getName();
	}
	
	/**
	 * Returns directory.listFiles() unchanged, which is null when the argument is not a directory
	 * or cannot be read.
	 */
	public File[] listFiles(File directory) {
	    return directory.listFiles();
	}
	
	// deletes directories.
	private String removeDirectory(File file, CommandSender sender, boolean showUser) {
		if (!file.exists()) {
			return ChatColor.RED + "No such directory.";
		}
		if (file.isFile()) {
			return ChatColor.RED + "This is a file. Files are deleted with their own command, /rm";
		}
		// Both type checks come first, so delete only starts from an existing directory; an
		// IOException from it becomes a red ERROR reply.
		try {
			delete(file, sender, showUser);
		} catch (IOException e) {
			return ChatColor.RED + "ERROR: " + e.getMessage();
		}
		return ChatColor.DARK_AQUA + "Directory deleted: " + file.getName();
	}
	
	// Recursively deletes directory :-/
	public static void delete(File file, CommandSender s, boolean showUser) throws IOException {
        // Depth-first: a file is deleted directly, while a directory's children are deleted
        // recursively before the directory itself, and showUser makes each removal send a progress
        // line to s.
        if (file.isDirectory()) {
            if (file.list().length == 0) {
                file.delete();
                if (showUser) {
                	s.sendMessage(ChatColor.AQUA + "Directory is deleted: " + file.getAbsolutePath());
                }
            } else {
                String files[] = file.list();
                for (String temp : files) {
                    File fileDelete = new File(file, temp);
                    delete(fileDelete, s, showUser);
                }
                // The listing is read again after the children are processed, so the directory is
                // removed and reported only if it actually became empty.
                if (file.list().length == 0) {
                    file.delete();
                    if (showUser) {
                    	s.sendMessage(ChatColor.AQUA + "Directory is deleted: " + file.getAbsolutePath());
                    }
                }
            }
         } else {
            file.delete();
            if (showUser) {
            	s.sendMessage(ChatColor.DARK_AQUA + "File is deleted: " + file.getAbsolutePath());
            }
        }
    }
	
	// copies files.
	private String copyFile(File from, File to) {
		// Existence is checked first; a file goes through the channel copy and anything else
		// through the recursive folder copy, and each failure becomes a red ERROR reply.
		if (!from.exists()) {
			return ChatColor.RED + "Cannot find "+from.getAbsolutePath();
		}
		if (from.isFile()) { // Copy file
			try {
				copyFileUsingFileChannels(from, to);
				return ChatColor.DARK_AQUA + "Successfully copied " + ChatColor.AQUA + from.getPath() + ChatColor.DARK_AQUA + " to " + ChatColor.AQUA + to.getPath();
			} catch (IOException e) {
				return ChatColor.RED + "ERROR: " + e.getMessage();
			}
		} else { // copy folder
			try {
				copyFolder(from, to);
				return ChatColor.DARK_AQUA + "Successfully copied directory " + ChatColor.AQUA + from.getPath() + "/" + ChatColor.DARK_AQUA + " to " + ChatColor.AQUA + to.getPath() + "/";
			} catch (Exception e) {
				return ChatColor.RED + "ERROR: " + e.getMessage();
			}
		}
	}
	
	// copies files from/to locations
	private static void copyFileUsingFileChannels(File source, File dest) throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		// Missing parent directories of dest are created first, so a copy into a new folder path
		// works; a bare file name has no parent and skips this.
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		try {
		    inputChannel = new FileInputStream(source).getChannel();
		    // Opening a FileOutputStream truncates an existing dest, which is how /cp replaces
		    // files.
		    outputChannel = new FileOutputStream(dest).getChannel();
		    // Transfers inputChannel.size() bytes, written starting at position 0 of the output.
		    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
		    // Both channels are closed in finally, each only if it was opened, so a failed open or
		    // transfer still releases the other.
		    if (inputChannel != null) {
		        inputChannel.close();
		    }
		    if (outputChannel != null) {
		        outputChannel.close();
		    }
		}
	}	
	
	// copy folders with subdirectories. Kinda long code.
	private static void copyFolder(File src, File dest)
	    	throws Exception{
	 
	    	// Mirrors src into dest: directories are created and walked entry by entry, and files
	    	// are copied as raw bytes in 1024-byte chunks.
	    	if(src.isDirectory()){
	 
	    		//if directory not exists, create it
	    		if(!dest.exists()){
	    		   // mkdir creates only the last path element, so the top-level dest's parent must
	    		   // already exist; nested calls always create each directory before copying its
	    		   // children into it.
	    		   dest.mkdir();
	    		}
	 
	    		//list all the directory contents
	    		String files[] = src.list();
	 
	    		for (String file : files) {
	    		   //construct the src and dest file structure
	    		   File srcFile = new File(src, file);
	    		   File destFile = new File(dest, file);
	    		   //recursive copy
	    		   copyFolder(srcFile,destFile);
	    		}
	 
	    	}else{
	    		//if file, then copy it
	    		//Use bytes stream to support all file types
	    		InputStream in = new FileInputStream(src);
	    	        OutputStream out = new FileOutputStream(dest); 
	 
	    	        byte[] buffer = new byte[1024];
	 
	    	        // read returns -1 at the end of the stream, which ends the loop below.
	    	        int length;
	    	        //copy the file content in bytes 
	    	        while ((length = in.read(buffer)) > 0){
	    	    	   out.write(buffer, 0, length);
	    	        }
	 
	    	        in.close();
	    	        out.close();
	    	}
	}
	
	// Downloads the file at fileURL and saves it to the given path.
	public static String downloadFileTrue(String fileURL, String saveDir)
	        throws IOException {
	    URL url = new URL(fileURL);
	    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	    // Connect and read timeouts of 10 and 30 seconds bound how long the async task can wait on
	    // an unresponsive server.
	    httpConn.setConnectTimeout(10000);
	    httpConn.setReadTimeout(30000);
	    // getResponseCode performs the request; only HTTP 200 saves anything, and any other code,
	    // such as 404, is reported back without creating a file.
	    int responseCode = httpConn.getResponseCode();

	    // always check HTTP response code first
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	        // fileName stays empty, so saveFilePath resolves to saveDir itself and the save-as
	        // argument is the full target path.
	        String fileName = "";
	        String disposition = httpConn.getHeaderField("Content-Disposition");
	        String contentType = httpConn.getContentType();
	        int contentLength = httpConn.getContentLength();

	        // Header values go to standard output; a Content-Length of -1 means the server did not
	        // send one.
	        System.out.println("Content-Type = " + contentType);
	        System.out.println("Content-Disposition = " + disposition);
	        System.out.println("Content-Length = " + contentLength);
	        System.out.println("File-Name = " + fileName);

	        // opens input stream from the HTTP connection
	        InputStream inputStream = httpConn.getInputStream();
	        String saveFilePath = fileName.isEmpty() ? saveDir : saveDir + File.separator + fileName;
	         
	        // opens an output stream to save into file
	        FileOutputStream outputStream = new FileOutputStream(saveFilePath);

	        int bytesRead = -1;
	        byte[] buffer = new byte[1024];
	        // Bytes are streamed in 1024-byte chunks until read returns -1, so the download need
	        // not fit in memory.
	        while ((bytesRead = inputStream.read(buffer)) != -1) {
	            outputStream.write(buffer, 0, bytesRead);
	        }

	        outputStream.close();
	        inputStream.close();

	        // The reply names saveDir, the path the bytes were written to.
	        httpConn.disconnect();
	        return ChatColor.DARK_AQUA + "Successfully downloaded file at " + ChatColor.AQUA + fileURL + ChatColor.DARK_AQUA + " to " + ChatColor.AQUA + saveDir;
	    } else {
	        httpConn.disconnect();
	    	return "No file to download. Server replied HTTP code: " + responseCode;
	    }
	}
}
