/*
 * Gives each status name a fixed int, exposed through toValue. These are the numbers the
 * accountsetup Response classes expect in their status-code extra, and they fall back to
 * UnknownError when that extra is missing. Values rise in steps of ten from None at 10, except
 * MethodNotAllowed at 125, which sits between ForbiddenError (120) and BadRequestError (130). The
 * last constant, InvalidVerificationCode, is 680. The enum has no reverse lookup, so turning a
 * received int back into a constant means searching values().
 */
package com.motorola.blur.service.blur.accountsetup.client;

public enum ErrorCodes {
    None(0x0a),
    UnknownError(0x14),
    ProtocolError(0x28),
    InternalError(0x32),
    ConnectTimeoutError(0x3c),
    IOError(0x46),
    SocketTimeoutError(0x50),
    NullPointerError(0x5a),
    NoServerResponseError(0x64),
    InternalServerError(0x6e),
    ForbiddenError(0x78),
    MethodNotAllowed(0x7d),
    BadRequestError(0x82),
    InvalidCredsError(0x8c),
    ServiceDownError(0x96),
    ServiceBusyError(0xa0),
    WrongDevice(0xaa),
    AlreadyExists(0xb4),
    SignatureMismatch(0xbe),
    OAuthError(0xc8),
    NotFoundError(0xd2),
    CancelledError(0xdc),
    InvalidParamsError(0xe6),
    PasswordMismatchError(0xf0),
    RadioDownError(0xfa),
    InvalidPhotoIdError(0x104),
    MissingPhotoError(0x10e),
    PhotoStorageError(0x118),
    PhotoSharingError(0x122),
    InvalidEmailError(0x12c),
    TooManyError(0x136),
    UnauthorizedError(0x140),
    ShutdownError(0x14a),
    NotInitializedError(0x154),
    ResponseResetError(0x15e),
    NotAllowedError(0x168),
    AccountDisabledError(0x172),
    AccountNotFound(0x17c),
    ResponseFinishedError(0x186),
    AlreadyInitializedError(0x190),
    AccountMovedError(0x19a),
    CaptchaInvalidError(0x1a4),
    CaptchaExpiredError(0x1ae),
    AccountDeletedError(0x1b8),
    SNPError(0x1c2),
    SSLError(0x1cc),
    SyncPolicyOff(0x1d6),
    ServiceUnavailableError(0x1e0),
    ExternalServerError(0x1ea),
    MaxRetriesExceededError(0x1f4),
    BadGatewayError(0x1fe),
    IllegalLengthError(0x208),
    TooLongError(0x212),
    ServicesDied(0x21c),
    NotLoggedInError(0x226),
    InvalidSessionError(0x230),
    AccountRestoreError(0x23a),
    ValidSession(0x244),
    PushNotAvailableError(0x24e),
    SessionExpiredError(0x258),
    AccountLockedError(0x262),
    InvalidAppIdError(0x26c),
    InvalidPasswordFormatError(0x276),
    InvalidNameFormatError(0x280),
    InvalidAssociationError(0x28a),
    InvalidTokenError(0x294),
    AccountUnverifiedError(0x29e),
    InvalidVerificationCode(0x2a8);

    /**
     * Set once by the constructor. The values strictly increase down the list, so no two constants
     * share a value.
     */
    private int mValue;

    private ErrorCodes(int val) {
        mValue = val;
    }

    public int toValue() {
        return mValue;
    }
}
