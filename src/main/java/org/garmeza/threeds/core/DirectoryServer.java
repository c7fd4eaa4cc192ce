package org.garmeza.threeds.core;

/**
 * Directory server object that holds the id, certificate
 * and public key.
 */
public class DirectoryServer {
    /**
     * Neither constructor checks its arguments, so any field may be null. The no-argument
     * constructor leaves all four fields null.
     */
    private String id;
    private String publicKeyId;
    private String publicKeyJwk;
    private String caCertificatePem;

    public DirectoryServer() {
    }

    /**
     * Creates a directory server object that contains the id, the certificate
     * and the public key.
     * @param id             The directory server id.
     * @param publicKeyJwk   The JWK.
     * @param publicKeyId    The public key ID of the directory server.
     * @param caCertificatePem The certificate in PEM.
     */
    public DirectoryServer(String id, String publicKeyId, String publicKeyJwk, String caCertificatePem) {
        this.id = id;
        this.publicKeyId = publicKeyId;
        this.publicKeyJwk = publicKeyJwk;
        this.caCertificatePem = caCertificatePem;
    }

    public String getId() {
        return id;
    }

    /**
     * ConfigParameters stores this object under its id when it is added. Changing the id
     * afterwards does not move that map entry.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(String publicKeyId) {
        this.publicKeyId = publicKeyId;
    }

    public String getPublicKeyJwk() {
        return publicKeyJwk;
    }

    public void setPublicKeyJwk(String publicKeyJwk) {
        this.publicKeyJwk = publicKeyJwk;
    }

    public String getCaCertificatePem() {
        return caCertificatePem;
    }

    public void setCaCertificatePem(String caCertificatePem) {
        this.caCertificatePem = caCertificatePem;
    }
}
