// Serialクラスからのイベントをうけるコールバックを定義
// シリアルからのデータを受信するイベントとファイル送信の進捗状況を受け取る

public interface SerialCallback {
	/**
	 * Incoming serial text, or a status message such as send completion.
	 */
	public void SerialReceive(String s);
	/**
	 * Bytes sent so far and file length.
	 */
	public void SerialReceive(int cur, int total);
}
