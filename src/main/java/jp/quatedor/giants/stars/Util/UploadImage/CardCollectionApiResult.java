/*
 * Carries either a parsed body with status SUCCESS, or an error status with a null body. Each
 * Status holds a Japanese user message, and SUCCESS holds null.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

public class CardCollectionApiResult<T>
{
  private Status status;
  private T body;

  /**
   * A null body still yields SUCCESS, so when parse can return null the caller must check
   * getBody() as well as the status.
   */
  public CardCollectionApiResult(T body)
  {
    this.status = Status.SUCCESS;
    this.body = body;
  }

  public CardCollectionApiResult(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return this.status;
  }

  public T getBody() {
    return this.body;
  }

  public static enum Status
  {
    SUCCESS(null),
    ERROR_NETWORK("通信環境の良い場所で再読み込みを行ってください。"),
    ERROR_TIMEOUT("タイムアウトが発生しました。通信環境が良い場所で再度操作を行ってください。"),
    ERROR_UNKNOWN("予期しないエラーが発生しました。");

    String message;

    private Status(String message) { this.message = message; }

    public String getMessage() {
      return this.message;
    }
  }
}
