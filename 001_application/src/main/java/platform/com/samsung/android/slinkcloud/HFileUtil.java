/*
 * Wraps a named file in the app's internal files directory and resolves its path only when prepare
 * is called. Until prepare succeeds, getFile and getAbsolutePath return null, and delete, exists
 * and length return false or 0. prepare only builds the path and makes sure the directory exists;
 * it does not create the file itself.
 */
package platform.com.samsung.android.slinkcloud;

import android.content.Context;

import java.io.File;

public class HFileUtil {
	
	private Context _Context;
	private File _File = null;
	private String _AbsoluteString = null;
	private String _FileName = null;
	private boolean _bPrepared = false;
	
	public HFileUtil(Context context, String filename)
	{
		_Context = context;
		_FileName = filename;
	}
	public File getFile()
	{
		return _File;
	}
	/**
	 * Clears the context, so this instance cannot be prepared again; getAbsolutePath still returns
	 * the earlier path because it is not cleared.
	 */
	public void release()
	{
		_Context = null;
		_File = null;
		_bPrepared = false;
	}
	public boolean delete()
	{
		boolean result = false;
		if(_bPrepared)
		{
			result = _File.delete();
		}
		return result;
	}
	private boolean createDir(final String filePath) {
		File destDir = new File(filePath);
		if (!destDir.exists()) {
			return destDir.mkdirs();
		}
		return true;
	}
	private java.io.File createInternalStorageFile(String filename) 
	{
		String absolutePath = _Context.getFileStreamPath(filename).getAbsolutePath();
		return new File(absolutePath);
	}
	public boolean prepare()
	{
		boolean result = true;
		if(!_bPrepared)
		{
			String absoluteString = _Context.getFilesDir().getAbsolutePath();	
			createDir(absoluteString) ;
			_File = createInternalStorageFile(_FileName);
			if(_File == null)
			{
				result = false;
			}
			else
			{
				_AbsoluteString = _File.getAbsolutePath();
				_bPrepared = true;
			}
		}
		return result;
	}
	public String getAbsolutePath()
	{
		return _AbsoluteString;
	}
	public boolean exists()
	{
		boolean result = false;
		if(_bPrepared)
		{
			result =_File.exists();
		}
		return result;
	}
	public long length()
	{
		long result = 0L;
		if(_bPrepared)
		{
			result =_File.length();
		}
		return result;
	}
	public String getFileName()
	{
		return _FileName;
	}
}
