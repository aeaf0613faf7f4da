no_filename=No file chosen. Choose a file to save the log in.
err_writing=Could not write the log in this file.
