/**
 * Holds one message: stores the given keys, time, index and status (as count), and looks up text
 * and hint through Rng.getText only for a key of zero or more, otherwise leaving them empty.
 */
public final class MessageEntry
{
	public String text = "";
	public long time;
	public String hint = "";
	public int index;
	public int count;
	public byte type;
	
	public byte hintKey;
	public byte textKey;
	public byte langId;
	
	public MessageEntry(Rng r, final int index, final int status, final byte type, final long time, final byte hintKey, final byte textKey, final byte lang)
	{
		
		this.hintKey = hintKey;
		this.textKey = textKey;
		this.langId = lang;
		this.time = time;
		this.index = index;
		this.count = status;
		if ( this.textKey >= 0 )
		{
			text = Rng.getText( r, this.textKey, this.langId );
		}
		
		this.type = type;
		if ( this.hintKey >= 0 )
		{
			hint = Rng.getText( r, this.hintKey, this.langId );
		}
	}
}
