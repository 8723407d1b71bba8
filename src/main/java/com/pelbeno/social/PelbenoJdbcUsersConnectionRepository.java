/*
 * Adapts Spring Social's JDBC users-connection store to the application by forwarding every lookup
 * to a JdbcUsersConnectionRepository. That delegate is built once the container has injected the
 * data source, the provider registry and the sign-up handler. Because the delegate is created in
 * init, none of the interface methods can be used before post-construction. The sign-up handler is
 * what turns an unknown social connection into a new local user id.
 */
package com.pelbeno.social;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.social.connect.jdbc.JdbcUsersConnectionRepository;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class PelbenoJdbcUsersConnectionRepository implements UsersConnectionRepository {

    private JdbcUsersConnectionRepository delegate;

    @Autowired(required = true)
    private DataSource dataSource;

    @Autowired(required = true)
    @Qualifier("connectionFactoryLocator")
    private ConnectionFactoryRegistry connectionFactoryLocator;

    @Autowired(required = true)
    private PelbenoSocialConnectionSignUp signUpManager;

    @PostConstruct
    public void init() {
        // The no-op text encryptor means access tokens and secrets are written to and read from
        // the connection table unchanged.
        delegate = new JdbcUsersConnectionRepository(dataSource, connectionFactoryLocator, Encryptors.noOpText());
        // With a sign-up handler set, the delegate creates a local user and stores the connection
        // when a connection matches nobody, instead of returning an empty id list.
        this.delegate.setConnectionSignUp(signUpManager);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.social.connect.UsersConnectionRepository#
     * findUserIdsWithConnection(org.springframework.social.connect.Connection)
     */
    @Override
    public List<String> findUserIdsWithConnection(Connection<?> connection) {
        // On a first-time connection this call can insert both a new user and its connection row
        // through the sign-up handler.
        return this.delegate.findUserIdsWithConnection(connection);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.social.connect.UsersConnectionRepository#
     * createConnectionRepository(java.lang.String)
     */
    @Override
    public ConnectionRepository createConnectionRepository(String userId) {
        return this.delegate.createConnectionRepository(userId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.social.connect.UsersConnectionRepository#
     * findUserIdsConnectedTo(java.lang.String, java.util.Set)
     */
    @Override
    public Set<String> findUserIdsConnectedTo(String providerId, Set<String> providerUserIds) {
        return this.delegate.findUserIdsConnectedTo(providerId, providerUserIds);
    }

}
