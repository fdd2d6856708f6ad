-- Primary database (persistence unit vtreadability): one table per entity of DatasourceConfig's
-- packages, the two admin views, the ANALYSIS_HISTORY function read by ScanStore, and the usage
-- tiers the code looks up by name. Runs before the Java migrations V12_14_19 and V12_14_24.
-- Ids: every sequence named in a @SequenceGenerator exists (increment 1) and is the column
-- default, so native inserts without an id (watchwords_data, account_prompts) also work.

CREATE SEQUENCE accounts_id_seq;
CREATE SEQUENCE record_id_seq;

CREATE TABLE usage_tiers (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE,
    url_scans_per_month integer,
    text_scans_per_month integer,
    text_revisions_per_scan integer,
    doc_scans_per_month integer,
    flag_default boolean NOT NULL DEFAULT false,
    pricing_per_month integer,
    registration_msg text,
    is_legacy boolean NOT NULL DEFAULT false
);

CREATE TABLE accounts (
    id bigint PRIMARY KEY DEFAULT nextval('accounts_id_seq'),
    account_name varchar(255),
    scan_by_email boolean,
    expires_on timestamp,
    max_users integer,
    license_check varchar(255),
    smtp_configured boolean NOT NULL DEFAULT false,
    inbound_configured boolean NOT NULL DEFAULT false,
    tier_id bigint REFERENCES usage_tiers (id),
    account_settings jsonb,
    sharepoint_settings jsonb,
    allow_unregistered_email boolean NOT NULL DEFAULT false,
    team_account boolean NOT NULL DEFAULT false,
    vtinsights_enabled boolean NOT NULL DEFAULT false,
    support_email varchar(255),
    anon_user_names boolean NOT NULL DEFAULT false
);

CREATE TABLE teams (
    id bigserial PRIMARY KEY,
    account_id bigint,
    team_name varchar(255),
    team_descriptor varchar(255),
    creation_date timestamp,
    deletion_date timestamp
);

CREATE TABLE users (
    id bigserial PRIMARY KEY,
    social_id varchar(255),
    is_email_activation_required boolean NOT NULL DEFAULT false,
    first_name varchar(255),
    last_name varchar(255),
    user_name varchar(255),
    user_pass varchar(255),
    user_email varchar(255),
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    last_login_time timestamp,
    payments_customer_id varchar(255),
    team_id bigint,
    team_modified_date timestamp,
    temp_password varchar(255)
);
CREATE INDEX users_account_id_idx ON users (account_id);
CREATE INDEX users_user_email_idx ON users (lower(user_email));

CREATE TABLE users_roles (
    id bigserial PRIMARY KEY,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    role varchar(50)
);
CREATE INDEX users_roles_user_id_idx ON users_roles (user_id);

CREATE TABLE usage_tiers_users (
    id bigserial PRIMARY KEY,
    start_date timestamp,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    tier_id bigint REFERENCES usage_tiers (id),
    subscription_id varchar(255)
);

CREATE TABLE monthly_usage_report (
    id bigserial PRIMARY KEY,
    usage_tier_user_id bigint REFERENCES usage_tiers_users (id) ON DELETE CASCADE,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    start_date timestamp,
    end_date timestamp,
    total_docs integer,
    total_url integer,
    total_text integer
);

CREATE TABLE auth_token (
    id serial PRIMARY KEY,
    email varchar(255),
    time_stamp timestamp,
    token varchar(255),
    operation varchar(50)
);

CREATE TABLE authentication_settings (
    id bigserial PRIMARY KEY,
    accountid bigint,
    authtype varchar(50),
    samlconfig bytea
);

CREATE TABLE custom_templates (
    id bigint PRIMARY KEY DEFAULT nextval('accounts_id_seq'),
    account_id bigint,
    template_key varchar(255),
    template text
);

CREATE TABLE email_config (
    id bigserial PRIMARY KEY,
    inbound_auth_graph jsonb,
    inbound_auth_imap_pop jsonb,
    inbound_email_protocol varchar(50),
    pfx_cert bytea,
    smtp_server varchar(255),
    smtp_port integer NOT NULL DEFAULT 0,
    smtp_username varchar(255),
    smtp_password varchar(1024),
    mail_from varchar(255),
    accepted_domains text,
    accept_unregistered boolean,
    base_url varchar(1024),
    inbound_overrides text
);

CREATE TABLE email_scan_by_email_status (
    id bigserial PRIMARY KEY,
    message_id varchar(1024),
    flag_sent boolean NOT NULL DEFAULT false
);

CREATE TABLE scan_by_email_domain (
    id bigserial PRIMARY KEY,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    domain_name varchar(255)
);

CREATE TABLE account_threshold_settings (
    id bigserial PRIMARY KEY,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    long_sentence_good integer NOT NULL DEFAULT 0,
    long_sentence_bad integer NOT NULL DEFAULT 0,
    avg_sentence_good integer NOT NULL DEFAULT 0,
    avg_sentence_bad integer NOT NULL DEFAULT 0,
    passive_good integer NOT NULL DEFAULT 0,
    passive_bad integer NOT NULL DEFAULT 0,
    readability_good integer NOT NULL DEFAULT 0,
    readability_bad integer NOT NULL DEFAULT 0,
    long_sentence_cutoff integer NOT NULL DEFAULT 0,
    very_long_sentence_cutoff integer NOT NULL DEFAULT 0,
    grade_level_good integer NOT NULL DEFAULT 0,
    grade_level_bad integer NOT NULL DEFAULT 0,
    lix_good integer NOT NULL DEFAULT 0,
    lix_bad integer NOT NULL DEFAULT 0,
    last_modified timestamp
);

CREATE TABLE user_threshold_settings (
    id bigserial PRIMARY KEY,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    long_sentence_good integer NOT NULL DEFAULT 0,
    long_sentence_bad integer NOT NULL DEFAULT 0,
    avg_sentence_good integer NOT NULL DEFAULT 0,
    avg_sentence_bad integer NOT NULL DEFAULT 0,
    passive_good integer NOT NULL DEFAULT 0,
    passive_bad integer NOT NULL DEFAULT 0,
    readability_good integer NOT NULL DEFAULT 0,
    readability_bad integer NOT NULL DEFAULT 0,
    long_sentence_cutoff integer NOT NULL DEFAULT 0,
    very_long_sentence_cutoff integer NOT NULL DEFAULT 0,
    grade_level_good integer NOT NULL DEFAULT 0,
    grade_level_bad integer NOT NULL DEFAULT 0,
    lix_good integer NOT NULL DEFAULT 0,
    lix_bad integer NOT NULL DEFAULT 0,
    last_modified timestamp
);

CREATE TABLE account_whitelist (
    id bigserial PRIMARY KEY,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    whitelist jsonb,
    last_modified timestamp,
    last_modified_username varchar(255),
    is_locked boolean NOT NULL DEFAULT false,
    is_locked_by varchar(255)
);

CREATE TABLE account_watch_words (
    id bigserial PRIMARY KEY,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    watch_words jsonb,
    last_modified timestamp,
    last_modified_username varchar(255),
    description text,
    lock_version bigint,
    is_locked boolean NOT NULL DEFAULT false,
    is_locked_by varchar(255)
);

CREATE TABLE account_prompts (
    id bigserial PRIMARY KEY,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    prompts jsonb,
    last_modified timestamp,
    last_modified_username varchar(255),
    description text,
    is_locked boolean NOT NULL DEFAULT false
);

CREATE TABLE default_llm_prompts (
    id bigserial PRIMARY KEY,
    prompt_key varchar(255) NOT NULL UNIQUE,
    prompt_type varchar(255),
    prompt_template text,
    system_prompt text,
    description text,
    llm_options jsonb,
    created_at timestamp,
    updated_at timestamp
);

CREATE TABLE documents (
    id bigserial PRIMARY KEY,
    doc_name varchar(1024),
    doc_type varchar(50),
    doc_content bytea
);

CREATE TABLE text_scans (
    id bigserial PRIMARY KEY,
    text_name varchar(1024),
    text_content text
);

CREATE TABLE revisions (
    id bigserial PRIMARY KEY,
    revision_start_date timestamp,
    last_revised_date timestamp,
    original_scan_id bigint,
    latest_scan_id bigint
);

-- Document, text, whitelist, watch-word and revision references carry no foreign keys: the
-- retention job (AccountStore.deleteScansOlderThanRetentionDays) deletes documents and text_scans
-- in the same statement that clears those columns.
CREATE TABLE scans (
    id bigserial PRIMARY KEY,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    started_date timestamp,
    completed_date timestamp,
    status varchar(50),
    title text,
    scan_type integer,
    scan_source varchar(50),
    scan_text text,
    scan_hash varchar(255),
    word_count integer NOT NULL DEFAULT 0,
    api_scan_id bigint,
    url_id bigint,
    scan_url text,
    scan_stats text,
    language varchar(20),
    doc_id bigint,
    text_id bigint,
    error_message text,
    scan_by_email_id varchar(1024),
    whitelist_results text,
    whitelist_id bigint,
    watch_words_results text,
    watch_words_id bigint,
    revision_id bigint,
    revision_index bigint
);
CREATE INDEX scans_user_id_idx ON scans (user_id);
CREATE INDEX scans_revision_id_idx ON scans (revision_id);

CREATE TABLE paragraphs (
    id bigserial PRIMARY KEY,
    scan_id bigint REFERENCES scans (id) ON DELETE CASCADE,
    paragraph_stats jsonb,
    paragraph_index integer NOT NULL DEFAULT 0,
    paragraph_counter integer,
    word_count integer NOT NULL DEFAULT 0
);
CREATE INDEX paragraphs_scan_id_idx ON paragraphs (scan_id);

CREATE TABLE insights_records (
    record_id bigint PRIMARY KEY DEFAULT nextval('record_id_seq'),
    account_id bigint,
    account_name varchar(255),
    user_name varchar(255),
    scan_id bigint,
    scan_title text,
    scan_type varchar(50),
    scan_source varchar(50),
    doc_type varchar(50),
    date timestamp,
    statistics text,
    language varchar(20),
    watch_word_results text,
    team_id bigint,
    is_data_operation boolean NOT NULL DEFAULT false,
    operation_data text
);

CREATE TABLE user_activity (
    id bigserial PRIMARY KEY,
    user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    event_type integer,
    description text,
    completed_date timestamp,
    app_info text
);

CREATE TABLE user_pinned_sites (
    id bigserial PRIMARY KEY,
    user_id varchar(255) NOT NULL,
    site_id varchar(1024) NOT NULL,
    site_path varchar(1024) NOT NULL,
    site_host varchar(1024) NOT NULL,
    site_name varchar(1024) NOT NULL,
    last_modified timestamptz NOT NULL,
    pinned_at timestamptz NOT NULL
);

CREATE TABLE chat_session_history (
    session_id varchar(255) PRIMARY KEY,
    chat_history jsonb,
    user_id bigint NOT NULL REFERENCES users (id) ON DELETE CASCADE
);

CREATE TABLE watchwords_data (
    id bigserial PRIMARY KEY,
    replaced text,
    replacement_text text,
    sentence text
);

CREATE TABLE account_lock_entity (
    account_id bigint NOT NULL,
    entity varchar(255) NOT NULL,
    lock_owner varchar(255),
    last_lock_owner varchar(255),
    lock_created timestamp,
    PRIMARY KEY (account_id, entity)
);

CREATE TABLE sse_connections (
    connection_id varchar(255) PRIMARY KEY,
    user_id bigint NOT NULL,
    node_id varchar(255) NOT NULL,
    metadata jsonb,
    created_at timestamptz NOT NULL,
    last_heartbeat timestamptz NOT NULL
);

-- SseEventQueueEntity: one queued event, plus the ids of the nodes that consumed it
-- (element collection consumedByNodes).
CREATE TABLE sse_event_queue (
    id bigserial PRIMARY KEY,
    user_id bigint,
    event_type varchar(255),
    event_data text,
    created_at timestamptz,
    ttl timestamptz
);
CREATE TABLE sse_event_consumed_nodes (
    event_id bigint NOT NULL REFERENCES sse_event_queue (id) ON DELETE CASCADE,
    node_id varchar(255)
);

CREATE TABLE document_rag_collection (
    id bigserial PRIMARY KEY,
    name varchar(1024),
    creation_date timestamp,
    last_update_date timestamp,
    user_id bigint REFERENCES users (id) ON DELETE SET NULL,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    deleted_at timestamp,
    deleted_by_user_id bigint,
    status varchar(50),
    visibility varchar(50) NOT NULL DEFAULT 'PRIVATE'
);

CREATE TABLE document_rag (
    id bigserial PRIMARY KEY,
    user_id bigint REFERENCES users (id) ON DELETE SET NULL,
    account_id bigint REFERENCES accounts (id) ON DELETE CASCADE,
    deleted_at timestamp,
    deleted_by_user_id bigint,
    name varchar(1024),
    hash varchar(64),
    file_source varchar(50),
    path text,
    sharepoint_host varchar(1024),
    sharepoint_path text,
    creation_date timestamp,
    last_used timestamp,
    file_content bytea
);

CREATE TABLE document_rag_collection_mapping (
    document_rag_id bigint NOT NULL REFERENCES document_rag (id) ON DELETE CASCADE,
    document_rag_collection_id bigint NOT NULL REFERENCES document_rag_collection (id) ON DELETE CASCADE,
    PRIMARY KEY (document_rag_id, document_rag_collection_id)
);

CREATE TABLE document_rag_status (
    id bigserial PRIMARY KEY,
    document_rag_id bigint NOT NULL REFERENCES document_rag (id) ON DELETE CASCADE,
    status varchar(50),
    status_timestamp timestamp,
    error_description text
);

CREATE TABLE document_rag_collection_shares (
    id bigserial PRIMARY KEY,
    collection_id bigint NOT NULL REFERENCES document_rag_collection (id) ON DELETE CASCADE,
    shared_with_user_id bigint REFERENCES users (id) ON DELETE CASCADE,
    shared_with_team_id bigint REFERENCES teams (id) ON DELETE CASCADE,
    permission_level varchar(50),
    shared_by_user_id bigint REFERENCES users (id) ON DELETE SET NULL,
    shared_date timestamp
);

CREATE TABLE document_rag_collection_share_audit (
    id bigserial PRIMARY KEY,
    collection_id bigint NOT NULL,
    collection_name varchar(1024),
    shared_with_id bigint,
    share_target_type varchar(50),
    permission_level varchar(50),
    shared_by_user_id bigint NOT NULL,
    event_timestamp timestamp,
    event_type varchar(50)
);

CREATE TABLE file_upload_collection (
    id bigserial PRIMARY KEY,
    user_id bigint NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    status varchar(50),
    creation_date timestamp,
    document_rag_collection_id bigint REFERENCES document_rag_collection (id) ON DELETE SET NULL
);

CREATE TABLE file_upload (
    id bigserial PRIMARY KEY,
    file_name varchar(1024),
    file_size bigint NOT NULL DEFAULT 0,
    total_chunk integer NOT NULL DEFAULT 0,
    file_host varchar(50),
    file_path text,
    status varchar(50),
    creation_date timestamp,
    file_upload_collection_id bigint NOT NULL REFERENCES file_upload_collection (id) ON DELETE CASCADE
);

CREATE TABLE file_upload_chunk (
    id bigserial PRIMARY KEY,
    file_upload_id bigint NOT NULL REFERENCES file_upload (id) ON DELETE CASCADE,
    chunk_index integer,
    chunk_data_path varchar(1024),
    status varchar(50),
    creation_date timestamp
);

-- AccountAdminView: the account row plus the number of its users holding the USER role.
CREATE VIEW vw_account_admin AS
SELECT a.id, a.account_name, a.scan_by_email, a.expires_on, a.max_users, a.tier_id,
       a.account_settings, a.allow_unregistered_email, a.team_account,
       (SELECT count(*) FROM users u JOIN users_roles ur ON ur.user_id = u.id
         WHERE u.account_id = a.id AND ur.role = 'USER') AS active_users,
       a.vtinsights_enabled
FROM accounts a;

-- UserAdminView: the user row with account name, latest usage tier, completed scan counts by
-- type (URL 1, DOC 2, TEXT 3, EDITOR 5; e-mail scans are DOC scans with a scan_by_email_id),
-- one flag per role and the team name.
CREATE VIEW vw_user_admin AS
SELECT u.id, u.social_id, u.is_email_activation_required, u.first_name, u.last_name,
       u.user_name, u.user_pass, u.user_email, u.account_id, a.account_name, u.last_login_time,
       u.payments_customer_id,
       (SELECT t.name FROM usage_tiers_users utu JOIN usage_tiers t ON t.id = utu.tier_id
         WHERE utu.user_id = u.id ORDER BY utu.start_date DESC, utu.id DESC LIMIT 1) AS last_tier,
       (SELECT count(*) FROM scans s WHERE s.user_id = u.id AND s.status = 'Complete'
           AND s.scan_type = 2 AND s.scan_by_email_id IS NULL) AS doc_count,
       (SELECT count(*) FROM scans s WHERE s.user_id = u.id AND s.status = 'Complete'
           AND s.scan_by_email_id IS NOT NULL) AS email_doc_count,
       (SELECT count(*) FROM scans s WHERE s.user_id = u.id AND s.status = 'Complete'
           AND s.scan_type = 1) AS url_count,
       (SELECT count(*) FROM scans s WHERE s.user_id = u.id AND s.status = 'Complete'
           AND s.scan_type IN (3, 5)) AS text_count,
       (SELECT count(*) FROM scans s WHERE s.user_id = u.id AND s.status = 'Complete') AS scan_count,
       EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'ADMIN') AS flag_is_admin,
       EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'USER') AS flag_is_user,
       EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'VT_INSIGHTS_USER') AS flag_is_vtinsights_user,
       EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'SHARE_COLLECTIONS') AS flag_is_share_collections_user,
       EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'SYSTEM_ADMIN') AS flag_is_sys_admin,
       u.team_id, tm.team_name
FROM users u
LEFT JOIN accounts a ON a.id = u.account_id
LEFT JOIN teams tm ON tm.id = u.team_id;

-- ScanStore.findQueuedAndCompleteByUserId: the user's queued and completed scans, newest
-- revision activity first (queued scans, without a completion date, come first).
CREATE FUNCTION analysis_history(p_user_id bigint) RETURNS SETOF scans
LANGUAGE sql STABLE AS $$
    SELECT s.*
    FROM scans s
    LEFT JOIN revisions r ON r.id = s.revision_id
    WHERE s.user_id = p_user_id AND s.status IN ('Queued', 'Complete')
    ORDER BY coalesce(r.last_revised_date, s.completed_date) DESC NULLS FIRST,
             s.completed_date DESC NULLS FIRST, s.id DESC
$$;

-- Usage tiers named in UsageTier and looked up by name (FREE is the default tier; LicenseUtil
-- needs "Teams"; the load tests need "unlimited").
INSERT INTO usage_tiers (name, url_scans_per_month, text_scans_per_month, text_revisions_per_scan,
                         doc_scans_per_month, flag_default, pricing_per_month, is_legacy) VALUES
    ('FREE', 5, 5, 1, 5, true, 0, false),
    ('Trial', 100, 100, 100, 100, false, 0, false),
    ('Premium Single User Trial', 100, 100, 100, 100, false, 0, false),
    ('Premium 1', 1000, 1000, 1000, 1000, false, 0, false),
    ('Premium Single User', 1000, 1000, 1000, 1000, false, 0, false),
    ('Premium Single User CC', 1000, 1000, 1000, 1000, false, 0, false),
    ('Teams', 1000000, 1000000, 1000000, 1000000, false, 0, false),
    ('Enterprise', 1000000, 1000000, 1000000, 1000000, false, 0, false),
    ('unlimited', 1000000, 1000000, 1000000, 1000000, false, 0, false);
