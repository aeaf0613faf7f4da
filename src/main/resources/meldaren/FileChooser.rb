err1=Could not create the file here.
err2=Could not create the directory here.
err3=This entry cannot be deleted.
