package zenvizo.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.mail.Message;
import javax.xml.bind.annotation.XmlRootElement;

import zenvizo.convert.JavaXML;

/**
 * Contient les informations d'un compte mail.
 * 
 * <b>Class-version:</b> date=
 * 19/01/2010 (manualPause) ;
 * 30/10/2012 (proxy host+port + type) ;
 * 17/04/2013 (disableListFile) ;
 * 28/09/2013 (add postCommand + maildir URL) ;
 * 03/06/2015 (toXml with no header) ;
 * 07/08/2015 (startTls) ;
 * 02/08/2018 (ignoreError)
 * 23/08/2018 (setProto ignoreCase)
 * 10/01/2019 (logDebug)
 * 16/01/2019 (bug fixed : transient PrintWriter) ;
 * 06/09/2021 (options) ;
 * 02/03/2022 (maxMailToRead) ;
 * 10/08/2022 (oauth2AccessToken + saslAuthorizationId) ;
 * 28/11/2022 (usePlainAuth)
 * 26/01/2023 (oauth2TenantId + oauth2ClientId + oauth2ClientSecret + authMecanism)
 * 13/07/2023 (keystore + keypass + mssante)
 */
@ClassVersion(date   = { "19/01/2010", "30/10/2012", "17/04/2013", "28/09/2013", "03/06/2015", "07/08/2015", "02/08/2018", "23/08/2018", "10/01/2019", "16/01/2019", "06/09/2021", "02/03/2022", "10/08/2022", "28/11/2022", "26/01/2023", "13/07/2023" },
              reason = { "manualPause", "proxy host+port + type", "disableListFile", "add postCommand + maildir URL", "toXml with no header", "startTls", "ignoreError", "setProto ignoreCase", "logDebug", "bug fixed : transient PrintWriter", "options", "maxMailToRead", "oauth2AccessToken + saslAuthorizationId", "usePlainAuth", "oauth2TenantId + oauth2ClientId + oauth2ClientSecret + authMecanism", "keystore + keypass + mssante" })
@XmlRootElement(name = "MailAccount", namespace = "sw")
public class MailAccount implements Serializable {
    // Fixed serial version. Adding fields keeps older serialized instances readable; changing this
    // value makes them unreadable.
    static final long serialVersionUID = -4132334319518737134L;
    String uid;
    // Always "pop3", "imap" or "maildir" in lower case, because setProto rejects anything else.
    // Stays "pop3" until a valid value is set.
    String proto      = "pop3";
    String host;
    // -1 means no port was given, and the string forms then omit the ":port" part.
    int    port       = -1;
    String user;
    String password;
    String oauth2AccessToken;
    String saslAuthorizationId;
    // setMbox never makes this null or empty. "INBOX" is treated as the default and is left out of
    // the string forms.
    String mbox       = "INBOX";
    String email;
    boolean enable;
    boolean delete;
    long time;
    boolean leaveMessagesOnServer;
    boolean ssl;
    boolean tls;
    boolean startTls;
    boolean securedAuth;
    int timeout;
    boolean usePlainAuth;
    String authMecanism; // auth mecanism
    String oauth2TenantId; // for oauth2
    String oauth2ClientId; // for oauth2
    String oauth2ClientSecret;// for oauth2
    String keystore;
    String keypass;
    String truststore;
    String trustpass;
    boolean mssante;


    int debugLevel;
    boolean pause;
    boolean manualPause;
    String sp4mwarsUser;
    String info;
    String lastError;
    long pollingTimeout;
    boolean webmailMode;
    String domainId;
    boolean deleteUselessMail;
    String specialFilter;
    boolean useJBPopClient;
    String proxyHost;
    int proxyPort;
    String type;
    boolean disableListFile;
    String sslSocketFactory;
    String postCommand;
    String maildirUrl;
    boolean enableMailDebug;
    String customerDomain;
    String sshDomainProxy;
    boolean ignoreError;
    boolean deleteOnErrorIgnored;
    String options;
    int maxMailToRead;
    // Transient, so it is not serialized. It is null after deserialization, and logDebug then
    // falls back to System.err.
    transient PrintWriter debugWriter; // log out for mail debug
    boolean debug;
    // One a thread, shared by all instances, for the timestamp at the start of each debug line
    // (year-month-day hour:minute:second).
    static ThreadLocal<SimpleDateFormat> dbgsdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    

    /** set debug writer */
    public void setDebugWriter(PrintWriter debugWriter) {
        this.debugWriter = debugWriter;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * id du compte.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

    /**
     * utilisateur du compte.
     */
    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    /**
     * mot de passe du compte.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getOauth2AccessToken() {
        return oauth2AccessToken;
    }
    public void setOauth2AccessToken(String oauth2AccessToken) {
        this.oauth2AccessToken = oauth2AccessToken;
    }
    
    public String getSaslAuthorizationId() {
        return saslAuthorizationId;
    }
    public void setSaslAuthorizationId(String saslAuthorizationId) {
        this.saslAuthorizationId = saslAuthorizationId;
    }

    /**
     * serveur du compte.
     */
    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    /**
     * email associé au compte mail.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * port du serveur.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    /**
     * si le compte est activé ou non
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean value) {
        this.enable = value;
    }

    /**
     * si les mails doivent être détruits après le
     * relevé ou non
     */
    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean value) {
        this.delete = value;
    }

    /**
     * horodatage du compte.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long value) {
        this.time = value;
    }

    /** set protocol */
    public void setProto(String value) {
        // Matching ignores case and the value is stored lower-cased, so "IMAP" becomes "imap".
        // Null or any other value is ignored and the previous protocol is kept.
        if ("pop3".equalsIgnoreCase(value) || "imap".equalsIgnoreCase(value) || "maildir".equalsIgnoreCase(value)) {
            this.proto = value.toLowerCase(Locale.ROOT);
        }
    }

    /** get protocol ("pop3", "imap" or "maildir") */
    public String getProto() {
        return proto;
    }

    /** get IMAP mailbox ("INBOX" is default inbox) */
    public String getMbox() {
        return mbox;
    }

    /** set IMAP mailbox ("INBOX" is default inbox) */
    public void setMbox(String value) {
        // A null or empty name is ignored, keeping the previous mailbox ("INBOX" at first).
        if (value != null && value.length() > 0) {
            this.mbox = value;
        }
    }

    /** use PLAIN auth */
    public boolean isUsePlainAuth() {
        return usePlainAuth;
    }

    /** use PLAIN auth */
    public void setUsePlainAuth(boolean usePlainAuth) {
        this.usePlainAuth = usePlainAuth;
    }
    
    /**
     * niveau de debug pendant la récupération des mails
     */
    public int getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(int value) {
        this.debugLevel = value;
    }

    /**
     * true si le compte est en pause (ne pas relever les mails)
     */
    public boolean isPause() {
        return pause;
    }
    public void setPause(boolean value) {
        this.pause = value;
    }

    /**
     * identifiant pour l'utilisateur sur le serveur sp4mwars
     */
    public String getSp4mwarsUser() {
        return sp4mwarsUser;
    }

    public void setSp4mwarsUser(String value) {
        this.sp4mwarsUser = value;
    }

    /**
     * si le relevé POP doit laisser les mails sur le
     * serveur POP ou non
     */
    public boolean isLeaveMessagesOnServer() {
        return leaveMessagesOnServer;
    }

    public void setLeaveMessagesOnServer(boolean value) {
        this.leaveMessagesOnServer = value;
    }

    /**
     * utiliser une connexion SSL pour relever le courrier
     */
    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean value) {
        this.ssl = value;
    }

    /**
     * utiliser une connexion sécurisé pour envoyer le mot de passe
     */
    public boolean isSecuredAuth() {
        return securedAuth;
    }

    public void setSecuredAuth(boolean value) {
        this.securedAuth = value;
    }

    public boolean isTls() {
        return tls;
    }

    public void setTls(boolean value) {
        this.tls = value;
    }

    /**
     * information textuelle sur le compte
     */
    public String getInfo() {
        return info;
    }

    public void setInfo(String value) {
        this.info = value;
    }

    /** dernière erreur rencontrée */
    public String getLastError() {
        return lastError;
    }

    /** dernière erreur rencontrée */
    public void setLastError(String value) {
        this.lastError = value;
    }

    /** délai entre deux relève POP */
    public long getPollingTimeout() {
        return pollingTimeout;
    }

    /** délai entre deux relève POP */
    public void setPollingTimeout(long value) {
        this.pollingTimeout = value;
    }



    /** get connection timeout */
    public int getTimeout() {
        return timeout;
    }

    /** set connection timeout */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /** ignore les erreurs lors du relevé */
    public boolean isIgnoreError() {
        return ignoreError;
    }
    
    /** ignore les erreurs lors du relevé */
    public void setIgnoreError(boolean value) {
        this.ignoreError = value;
    }
    
    /** supprimer un mail de la mailbox si il provoque une exception lors de sa lecture */
    public boolean isDeleteOnErrorIgnored() {
        return deleteOnErrorIgnored;
    }

    /** supprimer un mail de la mailbox si il provoque une exception lors de sa lecture */
    public void setDeleteOnErrorIgnored(boolean value) {
        this.deleteOnErrorIgnored = value;
    }

    /** nombre maximum de mails récupérés en une fois */
    public int getMaxMailToRead() {
        return maxMailToRead;
    }

    /** nombre maximum de mails récupérés en une fois */
    public void setMaxMailToRead(int maxMailToRead) {
        this.maxMailToRead = maxMailToRead;
    }

    /**
     * Converti cet objet en chaine pour trace.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (email != null) {
            sb.append(email).append(" : ");
        }
    	// A non-empty maildir URL replaces the whole protocol/user/host part. The mailbox suffix
    	// is still added after it.
    	if (!StringUtility.isEmpty(maildirUrl)) {
    		sb.append(maildirUrl);
    	} else {
    	    sb.append(proto);
    	    // ssl only appends "s" to the protocol name, so pop3 becomes pop3s and imap becomes
    	    // imaps. startTls is not shown in this form.
    	    if (ssl) {
    	    	sb.append("s");
    	    }
    	    sb.append("://")
    	    .append(user);
    	    if (securedAuth) {
    	    	sb.append("(s)");
    	    }
    	    if (tls) {
    	    	sb.append("(tls)");
    	    }
    	    if (password != null) {
    	    	sb.append(":").append(StringUtility.hidePassword(password));
    	    }
    	    sb.append("@").append(host);
    	    if (port != -1) {
    	    	sb.append(":").append(port);
    	    }
    	}
    	// The mailbox is shown only when it differs from the default "INBOX".
    	if (!"INBOX".equals(mbox)) {
    	    sb.append("/").append(mbox);
    	}
        return sb.toString();
    }

    /**
     * Converti cet objet en chaine pour traces mais avec le mot de passe en clair
     */
    public String toStringClear() {
        // Unlike toString, this writes the password in clear, ignores maildirUrl and shows the
        // startTls flag.
        StringBuilder sb = new StringBuilder();
        if (email != null) {
            sb.append(email).append(" : ");
        }
        sb.append(proto);
        if (ssl) {
        	sb.append("s");
        }
        sb.append("://")
          .append(user);
        if (securedAuth) {
        	sb.append("(s)");
        }
        if (tls) {
        	sb.append("(tls)");
        }
        if (startTls) {
        	sb.append("(startTls)");
        }
        if (password != null) {
        	sb.append(":").append(password);
        }
        sb.append("@").append(host);
        if (port != -1) {
        	sb.append(":").append(port);
        }
    	if (!"INBOX".equals(mbox)) {
    	    sb.append("/").append(mbox);
    	}

        return sb.toString();
    }

    /**
     * Converti cet objet en chaine pour information utilisateur (cad sans le mot de passe)
     */
    public String toStringShort() {
        // Shortest form: protocol, user and host only. No email, password, port, auth flags or
        // mailbox.
        StringBuilder sb = new StringBuilder();
        sb.append(proto);
        if (ssl) {
        	sb.append("s");
        }
        sb.append("://")
          .append(user);
        sb.append("@").append(host);
        return sb.toString();
    }


    /**
     * Converti cet objet en chaine pour trace technique.
     */
    public String toString(boolean full) {
        // With full false this returns exactly toString(). With full true it puts a
        // space-separated key=value dump in front. The token, client secret, key and trust
        // passwords go through hidePassword. Other optional fields appear only when non-null, and
        // mssante only when true.
        StringBuilder sb = new StringBuilder();
        if (full) {
            sb.append("uid=").append(uid);
            sb.append(" debug=").append( debugLevel);
            sb.append(" pause=").append( pause);
            sb.append(" swu=").append( sp4mwarsUser);
            sb.append(" info=").append( info);
            sb.append(" lmos=").append( leaveMessagesOnServer);
            sb.append(" wmm=").append( webmailMode);
            sb.append(" lastError=").append( lastError);
            sb.append(" pto=").append( pollingTimeout);
            sb.append(" to=").append( timeout);
            sb.append(" dum=").append( deleteUselessMail);
            sb.append(" ssl=").append( ssl);
            sb.append(" startTls=").append( startTls);
            sb.append(" ignoreError=").append( ignoreError);
            sb.append(" maxMailToRead=").append( maxMailToRead);
            sb.append(" usePlainAuth=").append( usePlainAuth);
            sb.append(" deleteOnErrorIgnored=").append( deleteOnErrorIgnored);
            if(sslSocketFactory != null) {
                sb.append(" sslSocketFactory=").append( sslSocketFactory);
            }
            if (domainId != null) {
                sb.append(" domain-id=").append(domainId);
            }
            if (postCommand != null) {
                sb.append(" postCommand=").append(postCommand);
            }
            if (customerDomain != null) {
                sb.append(" customerDomain=").append(customerDomain);
            }
            if (sshDomainProxy != null) {
                sb.append(" sshDomainProxy=").append(sshDomainProxy);
            }
            if (options != null) {
                sb.append(" options=").append(options);
            }
            if (oauth2AccessToken != null) {
                sb.append(" oauth2AccessToken=").append(StringUtility.hidePassword(oauth2AccessToken));
            }
            if (saslAuthorizationId != null) {
                sb.append(" saslAuthorizationId=").append(saslAuthorizationId);
            }
            if (authMecanism != null) {
                sb.append(" authMecanism=").append(authMecanism);
            }
            if (oauth2TenantId != null) {
                sb.append(" oauth2TenantId=").append(oauth2TenantId);
            }
            if (oauth2ClientId != null) {
                sb.append(" oauth2ClientId=").append(oauth2ClientId);
            }
            if (oauth2ClientSecret != null) {
                sb.append(" oauth2ClientSecret=").append(StringUtility.hidePassword(oauth2ClientSecret));
            }
            if (keystore != null) {
                sb.append(" keystore=").append(keystore);
            }
            if (keypass != null) {
                sb.append(" keypass=").append(StringUtility.hidePassword(keypass));
            }
            if (truststore != null) {
                sb.append(" truststore=").append(truststore);
            }
            if (trustpass != null) {
                sb.append(" trustpass=").append(StringUtility.hidePassword(trustpass));
            }
            if (mssante) {
                sb.append(" mssante=").append(mssante);
            }
            // Separates the dump from the toString() part that follows.
            sb.append(" ");
        }
        sb.append(toString());
        return sb.toString();
    }
    
    /** export en xml (no ident) */
    public String toXml() {
        // Uses plain JavaXML defaults. None of the format options set by toXml(int, boolean) apply
        // here.
        return new JavaXML().convert(this);
    }

    /** export en xml */
    public String toXml(int indent) {
        // The XML header is included by default.
        return toXml(indent, true);
    }

    /** export en xml */
    public String toXml(int indent, boolean header) {
        JavaXML xmlConv = new JavaXML();
        // Format options must be set before convert. Each setFormat call passes one "name=value"
        // pair.
        xmlConv.setFormat("allow-java-encodings=false");
        xmlConv.setFormat("class-comments=false");
        if (!header) {
            xmlConv.setFormat("xml-header=false");
        }
        // The indent argument feeds both initial-indent and indent, so the two cannot be set
        // differently here.
        xmlConv.setFormat("initial-indent="+indent);
        xmlConv.setFormat("indent="+indent);
        String result = xmlConv.convert(this);
        // Trimming drops any leading or trailing whitespace, so the first line loses its initial
        // indentation.
        return result.trim();
    }
    
    // Compares connection and authentication settings only. uid, proto, mbox, email, ssl, tls,
    // startTls and state flags such as enable or pause are not compared, so accounts that differ
    // only there are equal.
    @Override
    public boolean equals(Object other) {
        // Also covers null, which gives false.
        if (!(other instanceof MailAccount)) {
            return false;
        }
        
        MailAccount ma = (MailAccount) other;

        if (!isEqual(getHost(), ma.getHost())) {
            return false;
        }
        if (getPort() != ma.getPort()) {
            return false;
        }
        if (!isEqual(getUser(), ma.getUser())) {
            return false;
        }
        if (!isEqual(getPassword(), ma.getPassword())) {
            return false;
        }
        if (!isEqual(getProxyHost(), ma.getProxyHost())) {
            return false;
        }
        if (!isEqual(getOauth2AccessToken(), ma.getOauth2AccessToken())) {
            return false;
        }
        if (!isEqual(getSaslAuthorizationId(), ma.getSaslAuthorizationId())) {
            return false;
        }
        if (getProxyPort() != ma.getProxyPort()) {
            return false;
        }
        if (!isEqual(getType(), ma.getType())) {
            return false;
        }
        if (!isEqual(getPostCommand(), ma.getPostCommand())) {
            return false;
        }
        if (!isEqual(getCustomerDomain(), ma.getCustomerDomain())) {
            return false;
        }
        if (!isEqual(getSshDomainProxy(), ma.getSshDomainProxy())) {
            return false;
        }
        if (!isEqual(getOptions(), ma.getOptions())) {
            return false;
        }
        if (getMaxMailToRead() != ma.getMaxMailToRead()) {
            return false;
        }
        if (!isEqual(getOauth2TenantId(), ma.getOauth2TenantId())) {
            return false;
        }
        if (!isEqual(getOauth2ClientId(), ma.getOauth2ClientId())) {
            return false;
        }
        if (!isEqual(getOauth2ClientSecret(), ma.getOauth2ClientSecret())) {
            return false;
        }
        if (!isEqual(getAuthMecanism(), ma.getAuthMecanism())) {
            return false;
        }
        if (!isEqual(getKeystore(), ma.getKeystore())) {
            return false;
        }
        if (!isEqual(getKeypass(), ma.getKeypass())) {
            return false;
        }
        if (!isEqual(getTruststore(), ma.getTruststore())) {
            return false;
        }
        if (!isEqual(getTrustpass(), ma.getTrustpass())) {
            return false;
        }
        if (isMssante() != ma.isMssante()) {
            return false;
        }

        return true;
    }

    // Built from fields that equals compares, so equal accounts have equal hash codes.
    @Override
    public int hashCode() {
        return Objects.hash(getHost(), getPort(), getUser());
    }
    
    // Null-safe comparison: two nulls are equal, but null and "" differ.
    private boolean isEqual(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /** si true, n'utilise pas le protocole pop3/imap mais récupère les mails via des URL webmail */
    public boolean isWebmailMode() {
        return this.webmailMode;
    }

    public void setWebmailMode(boolean value) {
        this.webmailMode = value;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }
    
    /** si true le serveur a été mis en pause manuellement */
    public boolean isManualPause() {
        return manualPause;
    }
    
    /** si true le serveur a été mis en pause manuellement */
    public void setManualPause(boolean manualPause) {
        this.manualPause = manualPause;
    }
    
    /** supprime les mails ne correspondant pas à un user/mail physique chez nous */
    public boolean isDeleteUselessMail() {
        return deleteUselessMail;
    }

    /** supprime les mails ne correspondant pas à un user/mail physique chez nous */
    public void setDeleteUselessMail(boolean deleteUselessMail) {
        this.deleteUselessMail = deleteUselessMail;
    }
    
    /** pour les cas spéciaux nécessitant un traitement particulier */
    public String getSpecialFilter() {
        return specialFilter;
    }
    
    /** pour les cas spéciaux nécessitant un traitement particulier */
    public void setSpecialFilter(String specialFilter) {
        this.specialFilter = specialFilter;
    }
    
    public boolean isUseJBPopClient() {
        return useJBPopClient;
    }

    public void setUseJBPopClient(boolean useJBPopClient) {
        this.useJBPopClient = useJBPopClient;
    }
    
    /** indique si un message est inutilisable et qu'on peut donc le détruire (toujours false) */
    public boolean isUseless(Message msg) {
        // Always false here, so no message is reported as useless unless a subclass overrides
        // this.
        return false;
    }
    
    /** hôte du serveur proxy */
    public String getProxyHost() {
        return proxyHost;
    }

    /** hôte du serveur proxy */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }
    
    /** port du serveur proxy */
    public int getProxyPort() {
        return proxyPort;
    }
    
    /** port du serveur proxy */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /** type de serveur */
    public String getType() {
        return type;
    }

    /** type de serveur */
    public void setType(String type) {
        this.type = type;
    }

    /** si true ne va pas créer de fichier .list */
    public boolean isDisableListFile() {
        return disableListFile;
    }

    /** si true ne va pas créer de fichier .list */
    public void setDisableListFile(boolean disableListFile) {
        this.disableListFile = disableListFile;
    }

    /** code de la sslSocketFactory à utiliser */
    public String getSslSocketFactory() {
        return sslSocketFactory;
    }

    /** code de la sslSocketFactory à utiliser */
    public void setSslSocketFactory(String sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /** commande à exécuter après récupération des mails */
    public void setPostCommand(String value) {
        this.postCommand = value;
    }

    /** commande à exécuter après récupération des mails */
    public String getPostCommand() {
        return this.postCommand;
    }

    /** si défini remplace la méthode de récupération des mails (POP3/IMAP) par une méthode maildir */
    public String getMaildirUrl() {
		return maildirUrl;
	}

    /** si défini remplace la méthode de récupération des mails (POP3/IMAP) par une méthode maildir */
	public void setMaildirUrl(String maildirUrl) {
		this.maildirUrl = maildirUrl;
	}

	/** si true active le debug lors de la récupération de mail */
    public boolean isEnableMailDebug() {
        return enableMailDebug;
    }

    /** si true active le debug lors de la récupération de mail */
    public void setEnableMailDebug(boolean enableMailDebug) {
        this.enableMailDebug = enableMailDebug;
    }

    /** domaine customer pour sélection du provider du bon customer */
    public String getCustomerDomain() {
        return customerDomain;
    }

    /** domaine customer pour sélection du provider du bon customer */
    public void setCustomerDomain(String customerDomain) {
        this.customerDomain = customerDomain;
    }

    /** base du tunnel ssh */
    public String getSshDomainProxy() {
        return sshDomainProxy;
    }

    /** base du tunnel ssh */
    public void setSshDomainProxy(String sshDomainProxy) {
        this.sshDomainProxy = sshDomainProxy;
    }

    /** utilise le protocole STARTTLS pour la récup des mails */
    public boolean isStartTls() {
        return startTls;
    }

    /** utilise le protocole STARTTLS pour la récup des mails */
    public void setStartTls(boolean startTls) {
        this.startTls = startTls;
    }

    /** options diverses */
    public String getOptions() {
        return options;
    }

    /** options diverses */
    public void setOptions(String options) {
        this.options = options;
    }
    
    /** mécanisme d'authentification utilisé */
    public String getAuthMecanism() {
        return authMecanism;
    }
    
    /** mécanisme d'authentification utilisé */
    public void setAuthMecanism(String authMecanism) {
        this.authMecanism = authMecanism;
    }
    
    /** pour oauth2 tenant id */
    public String getOauth2TenantId() {
        return oauth2TenantId;
    }
    
    /** pour oauth2 tenant id */
    public void setOauth2TenantId(String oauth2TenantId) {
        this.oauth2TenantId = oauth2TenantId;
    }
    
    /** pour oauth2 client id */
    public String getOauth2ClientId() {
        return oauth2ClientId;
    }
    
    /** pour oauth2 client id */
    public void setOauth2ClientId(String oauth2ClientId) {
        this.oauth2ClientId = oauth2ClientId;
    }
    
    /** pour oauth2 client secret */
    public String getOauth2ClientSecret() {
        return oauth2ClientSecret;
    }
    
    /** pour oauth2 client secret */
    public void setOauth2ClientSecret(String oauth2ClientSecret) {
        this.oauth2ClientSecret = oauth2ClientSecret;
    }

    /** certificat SSL */
    public String getKeystore() {
        return keystore;
    }

    /** certificat SSL */
    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    /** passe du certificat */
    public String getKeypass() {
        return keypass;
    }

    /** passe du certificat */
    public void setKeypass(String keypass) {
        this.keypass = keypass;
    }
    
    /** utiliser sur une boite mssante ? */
    public boolean isMssante() {
        return mssante;
    }

    /** utiliser sur une boite mssante ? */
    public void setMssante(boolean mssante) {
        this.mssante = mssante;
    }
    

    /** magasin de confiance SSL */
    public String getTruststore() {
        return truststore;
    }

    /** magasin de confiance SSL */
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    /** passe du magasin de confiance */
    public String getTrustpass() {
        return trustpass;
    }

    /** passe du magasin de confiance */
    public void setTrustpass(String trustpass) {
        this.trustpass = trustpass;
    }


    
    // Same as logDebug(msg, null). The caller location computed there counts this extra stack
    // frame.
    protected void logDebug(String msg) {
        logDebug(msg, null);
    }

    protected void logDebug(String msg, Throwable t) {
        // Nothing is written unless setDebug(true) was called. debugLevel and enableMailDebug have
        // no effect here.
        if (!debug) {
            return;
        }
        if (debugWriter == null) {
            // Lazily falls back to standard error, including after deserialization since the
            // writer is transient. The new writer is kept for later calls.
            debugWriter = new PrintWriter(System.err, true);
        }
        String line="";
        // Setting the system property IGNORE_MAILGW_DEBUG_LINE to "true" skips the stack walk and
        // the "(File:line)" part.
        if (!"true".equals(System.getProperty("IGNORE_MAILGW_DEBUG_LINE"))) {
            // Any failure while reading the stack is ignored, and the location is left empty.
            try {
                Exception stack = new Exception();
                StackTraceElement[] se = stack.getStackTrace();
                // Frame 0 is this method. Without a throwable, the call is assumed to come through
                // logDebug(String), so the caller is frame 2; with a throwable it is frame 1. A
                // direct call to logDebug(msg, null) therefore reports the caller's caller.
                if (t == null && se.length > 2) {
                    line = " - (" + se[2].getFileName() + ":" + se[2].getLineNumber()+") - ";
                } else if (se.length > 1) {
                    line = " - (" + se[1].getFileName() + ":" + se[1].getLineNumber()+") - ";
                }
            } catch (Exception e) {
            }
        }
        // JBPOP format -> byCron
        if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            // Unless zenvizo.connector.standalone is "true", each line starts with a timestamp and
            // the thread name. In standalone mode it starts with only "=> " and the location.
            debugWriter.print(dbgsdf.get().format(new Date())+" - ["+Thread.currentThread().getName()+"] "+line);
        } else {
            // format explicite -> standAlone
            debugWriter.print("=> "+line);
        }
        debugWriter.println(msg);
        if (t != null) {
            // The stack trace follows the message line on the same writer.
            t.printStackTrace(debugWriter);
        }
    }

}
