package iie.dcs.securecore.data;

/**
 * What a handle object stands for; ContainerBase.SKF_CloseHandle picks the native close by it.
 */
public enum DataKind
{
    /**
     * Each handle sets its kind in its constructor; for example, Mac sets Mac.
     */
    Device,
    Application,
    Container,
    Hash,
    SessionKey,
    Mac,
    Agreement
}
