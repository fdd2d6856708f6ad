-- Insights database (persistence unit vtinsights, history table schema_version): the star schema
-- written by InsightsStarSchemaStore / InsightsAccountStore, the lookup rows those inserts join
-- on, the materialized view vw_insights_record and the SQL functions the native queries call.

CREATE SEQUENCE date_id_seq;
CREATE SEQUENCE scan_source_id_seq;
CREATE SEQUENCE scan_type_id_seq;
CREATE SEQUENCE user_id_seq;

CREATE TABLE insights_accounts (
    insights_account_id bigint PRIMARY KEY,
    anon_user_names boolean NOT NULL DEFAULT false
);

CREATE TABLE insights_account_threshold_settings (
    insights_account_id bigint PRIMARY KEY,
    thresholds jsonb,
    threshold_md5_hash varchar(255)
);

CREATE TABLE data_retrieval_sync (
    id bigserial PRIMARY KEY,
    last_retrieved_readability_record_id bigint,
    scans_retrieved integer NOT NULL DEFAULT 0,
    time_started timestamp,
    retrieval_duration bigint,
    last_retrieved_docs_record_id bigint,
    status varchar(255),
    message text,
    readability_pull boolean NOT NULL DEFAULT false,
    docs_pull boolean NOT NULL DEFAULT false
);

CREATE TABLE dim_date (
    date_dim_id bigint PRIMARY KEY DEFAULT nextval('date_id_seq'),
    date_actual date NOT NULL UNIQUE,
    epoch bigint,
    day_suffix varchar(4),
    day_name varchar(9),
    day_of_week integer,
    day_of_month integer,
    day_of_year integer,
    week_of_month integer,
    week_of_year integer,
    week_of_year_iso varchar(10),
    month_name varchar(9),
    month_name_abbreviated varchar(3),
    quarter_name varchar(9),
    month_actual integer,
    quarter_actual integer,
    year_actual integer,
    first_day_of_week date,
    last_day_of_week date,
    first_day_of_month date,
    last_day_of_month date,
    first_day_of_quarter date,
    last_day_of_quarter date,
    first_day_of_year date,
    last_day_of_year date,
    mmyyyy varchar(6),
    mmddyyyy varchar(10),
    weekend_indr boolean
);

CREATE TABLE dim_scan_source (
    id bigint PRIMARY KEY DEFAULT nextval('scan_source_id_seq'),
    description varchar(50) NOT NULL UNIQUE,
    is_web_app boolean NOT NULL DEFAULT false,
    is_email boolean NOT NULL DEFAULT false,
    is_add_in boolean NOT NULL DEFAULT false,
    is_unknown boolean NOT NULL DEFAULT false
);

CREATE TABLE dim_scan_type (
    id bigint PRIMARY KEY DEFAULT nextval('scan_type_id_seq'),
    description varchar(50) NOT NULL UNIQUE,
    is_doc boolean NOT NULL DEFAULT false,
    is_word_doc boolean NOT NULL DEFAULT false,
    is_pdf_doc boolean NOT NULL DEFAULT false,
    is_url boolean NOT NULL DEFAULT false,
    is_text boolean NOT NULL DEFAULT false,
    is_by_email boolean NOT NULL DEFAULT false
);

CREATE TABLE dim_product (
    id serial PRIMARY KEY,
    product_name varchar(50) NOT NULL UNIQUE
);

CREATE TABLE dim_threshold_rating (
    id serial PRIMARY KEY,
    rating varchar(10) NOT NULL UNIQUE
);

CREATE TABLE dim_team (
    origin_team_id bigint PRIMARY KEY,
    team_name varchar(255),
    creation_date timestamp,
    deletion_date timestamp,
    account_id bigint
);

CREATE TABLE dim_user (
    id bigint PRIMARY KEY DEFAULT nextval('user_id_seq'),
    user_email varchar(255),
    first_name varchar(255),
    last_name varchar(255),
    department varchar(255),
    subscription_date timestamp,
    deletion_date timestamp,
    insights_account_id bigint,
    anonymize_name boolean NOT NULL DEFAULT false,
    clear_text_user_email varchar(255),
    team_id bigint
);
CREATE INDEX dim_user_clear_text_user_email_idx ON dim_user (clear_text_user_email);

CREATE TABLE dim_revision (
    id bigserial PRIMARY KEY,
    revision_start_date timestamp,
    last_revised_date timestamp,
    original_scan_id bigint,
    latest_scan_id bigint,
    origin_revision_id bigint NOT NULL UNIQUE
);

-- One row per scan; the *_threshold_rating columns hold dim_threshold_rating ids.
CREATE TABLE fact_scan (
    id bigserial PRIMARY KEY,
    date_id bigint REFERENCES dim_date (date_dim_id),
    user_id bigint REFERENCES dim_user (id),
    scan_type bigint REFERENCES dim_scan_type (id),
    product_type integer REFERENCES dim_product (id),
    word_count integer,
    paragraph_count integer,
    sentence_count integer,
    average_sentence_length numeric,
    passive_voice_percent numeric,
    reading_level numeric,
    flesch_readability_score integer,
    lix_readability_score integer,
    long_sentence_percent numeric,
    very_long_sentence_percent numeric,
    long_sentence_threshold_rating integer REFERENCES dim_threshold_rating (id),
    passive_sentence_threshold_rating integer REFERENCES dim_threshold_rating (id),
    flesch_readability_score_threshold_rating integer REFERENCES dim_threshold_rating (id),
    lix_readability_score_threshold_rating integer REFERENCES dim_threshold_rating (id),
    reading_level_threshold_rating integer REFERENCES dim_threshold_rating (id),
    watchword_count integer,
    watchword_words jsonb,
    language varchar(20),
    scan_title text,
    origin_scan_id integer NOT NULL UNIQUE,
    scan_timestamp timestamp,
    team_id bigint,
    revision_id bigint REFERENCES dim_revision (id),
    scan_source bigint REFERENCES dim_scan_source (id)
);
CREATE INDEX fact_scan_user_id_idx ON fact_scan (user_id);

-- SavedView: a named Insights URL saved by an insights user (view names are unique).
CREATE TABLE saved_view (
    id bigserial PRIMARY KEY,
    user_id bigint,
    url text,
    view_name varchar(255),
    UNIQUE (view_name)
);

-- Rating of a value against two thresholds, as InsightsRecordTransformationHelper.evalNewKPI
-- does for new scans: with low_value_good, value >= upper is red, value > lower yellow, else
-- green; otherwise value >= upper is green, value > lower yellow, else red. Returns the
-- dim_threshold_rating id.
CREATE FUNCTION new_kpi(p_upper numeric, p_lower numeric, p_value double precision, p_low_value_good boolean)
RETURNS integer LANGUAGE sql STABLE AS $$
    SELECT id FROM dim_threshold_rating WHERE rating =
        CASE WHEN p_low_value_good THEN
                 CASE WHEN p_value >= p_upper THEN 'red' WHEN p_value > p_lower THEN 'yellow' ELSE 'green' END
             ELSE
                 CASE WHEN p_value >= p_upper THEN 'green' WHEN p_value > p_lower THEN 'yellow' ELSE 'red' END
        END
$$;

-- One row per fact_scan row, with its dimensions resolved. The per-scan counts and percentages
-- derived from it (long_sentence_count, watch_word_percent, ...) are computed by the queries of
-- InsightsRecordViewStore, so they are not columns here.
CREATE MATERIALIZED VIEW vw_insights_record AS
SELECT f.origin_scan_id AS scan_id,
       f.date_id,
       f.user_id,
       f.scan_type::integer AS scan_type,
       f.product_type,
       f.language,
       f.word_count,
       f.paragraph_count,
       f.sentence_count,
       f.average_sentence_length,
       f.passive_voice_percent,
       f.long_sentence_percent,
       f.very_long_sentence_percent,
       f.flesch_readability_score,
       f.lix_readability_score,
       f.reading_level,
       ls.rating AS long_sentence_threshold_rating,
       ps.rating AS passive_sentence_threshold_rating,
       fl.rating AS flesch_readability_score_threshold_rating,
       lx.rating AS lix_readability_score_threshold_rating,
       rl.rating AS reading_level_threshold_rating,
       u.user_email,
       t.team_name,
       u.first_name,
       u.last_name,
       u.department,
       f.scan_title,
       u.subscription_date,
       t.deletion_date,
       st.is_doc,
       st.is_word_doc,
       st.is_pdf_doc,
       st.is_url,
       st.is_text,
       st.is_by_email,
       f.watchword_count,
       f.watchword_words::text AS watchword_words,
       d.date_actual,
       u.insights_account_id,
       r.origin_revision_id AS rev_id,
       coalesce(f.origin_scan_id = r.latest_scan_id, true) AS is_latest_revision,
       f.scan_timestamp,
       f.team_id,
       f.scan_source,
       d.epoch,
       d.day_of_year,
       d.week_of_year,
       d.month_actual,
       d.quarter_actual,
       d.year_actual
FROM fact_scan f
JOIN dim_date d ON d.date_dim_id = f.date_id
JOIN dim_user u ON u.id = f.user_id
JOIN dim_scan_type st ON st.id = f.scan_type
LEFT JOIN dim_team t ON t.origin_team_id = f.team_id
LEFT JOIN dim_revision r ON r.id = f.revision_id
LEFT JOIN dim_threshold_rating ls ON ls.id = f.long_sentence_threshold_rating
LEFT JOIN dim_threshold_rating ps ON ps.id = f.passive_sentence_threshold_rating
LEFT JOIN dim_threshold_rating fl ON fl.id = f.flesch_readability_score_threshold_rating
LEFT JOIN dim_threshold_rating lx ON lx.id = f.lix_readability_score_threshold_rating
LEFT JOIN dim_threshold_rating rl ON rl.id = f.reading_level_threshold_rating;

-- Needed by "refresh materialized view concurrently".
CREATE UNIQUE INDEX vw_insights_record_scan_id_idx ON vw_insights_record (scan_id);

-- getactiveusers, getinactiveusers and getinactiveteams return the same columns (the queries
-- union them): one row per user (or per team when p_is_team) with its scan figures in the range.
CREATE FUNCTION getactiveusers(p_from date, p_to date, p_account_id bigint, p_is_team boolean,
                               p_scan_type varchar, p_latest_revision boolean)
RETURNS TABLE (user_email varchar, team_name varchar, id bigint, last_seen timestamp,
               subscription_date timestamp, deletion_date timestamp, docs_scanned integer,
               urls_scanned integer, text_scanned integer, total_scans integer, words integer,
               grade_level double precision, readability_score integer, readability_lix integer,
               long_sent_percent double precision, very_long_sent_percent double precision,
               total_long_sent_percent double precision, passive_voice_percent double precision,
               watch_word_hits integer, watch_word_percent double precision,
               insights_account_id bigint)
LANGUAGE sql STABLE AS $$
    WITH scans AS (
        SELECT v.* FROM vw_insights_record v
        WHERE v.insights_account_id = p_account_id
          AND v.date_actual BETWEEN p_from AND p_to
          AND CASE WHEN p_scan_type = 'DOC' THEN v.is_doc
                   WHEN p_scan_type = 'URL' THEN v.is_url
                   WHEN p_scan_type = 'TEXT' THEN v.is_text
                   ELSE true END
          AND CASE WHEN p_latest_revision THEN v.is_latest_revision ELSE true END
    ), per_row AS (
        SELECT CASE WHEN p_is_team THEN coalesce(s.team_id, 0) ELSE s.user_id END AS row_id, s.*
        FROM scans s
    )
    SELECT CASE WHEN p_is_team THEN NULL ELSE max(u.user_email) END::varchar,
           CASE WHEN p_is_team THEN max(p.team_name) ELSE max(ut.team_name) END::varchar,
           p.row_id,
           max(p.scan_timestamp),
           CASE WHEN p_is_team THEN max(tt.creation_date) ELSE max(u.subscription_date) END,
           CASE WHEN p_is_team THEN max(tt.deletion_date) ELSE max(u.deletion_date) END,
           sum(p.is_doc::int)::int,
           sum(p.is_url::int)::int,
           sum(p.is_text::int)::int,
           sum(p.is_doc::int + p.is_url::int + p.is_text::int)::int,
           sum(p.word_count)::int,
           avg(p.reading_level)::double precision,
           round(avg(p.flesch_readability_score))::int,
           round(avg(p.lix_readability_score))::int,
           avg(p.long_sentence_percent)::double precision,
           avg(p.very_long_sentence_percent)::double precision,
           avg(p.long_sentence_percent + p.very_long_sentence_percent)::double precision,
           avg(p.passive_voice_percent)::double precision,
           sum(p.watchword_count)::int,
           (sum(p.watchword_count) * 100.0 / greatest(1, sum(p.word_count)))::double precision,
           p_account_id
    FROM per_row p
    JOIN dim_user u ON u.id = p.user_id
    LEFT JOIN dim_team ut ON ut.origin_team_id = u.team_id
    LEFT JOIN dim_team tt ON tt.origin_team_id = p.team_id
    GROUP BY p.row_id
$$;

-- Users of the account, live in the range, with no scan in it.
CREATE FUNCTION getinactiveusers(p_from date, p_to date, p_account_id bigint)
RETURNS TABLE (user_email varchar, team_name varchar, id bigint, last_seen timestamp,
               subscription_date timestamp, deletion_date timestamp, docs_scanned integer,
               urls_scanned integer, text_scanned integer, total_scans integer, words integer,
               grade_level double precision, readability_score integer, readability_lix integer,
               long_sent_percent double precision, very_long_sent_percent double precision,
               total_long_sent_percent double precision, passive_voice_percent double precision,
               watch_word_hits integer, watch_word_percent double precision,
               insights_account_id bigint)
LANGUAGE sql STABLE AS $$
    SELECT u.user_email, t.team_name, u.id,
           (SELECT max(v.scan_timestamp) FROM vw_insights_record v WHERE v.user_id = u.id),
           u.subscription_date, u.deletion_date,
           0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
           u.insights_account_id
    FROM dim_user u
    LEFT JOIN dim_team t ON t.origin_team_id = u.team_id
    WHERE u.insights_account_id = p_account_id
      AND (u.deletion_date IS NULL OR u.deletion_date > p_from)
      AND date(u.subscription_date) <= p_to
      AND u.id NOT IN (SELECT v.user_id FROM vw_insights_record v
                       WHERE v.date_actual BETWEEN p_from AND p_to
                         AND v.insights_account_id = p_account_id)
$$;

-- Teams of the account, live in the range, with no scan in it.
CREATE FUNCTION getinactiveteams(p_from date, p_to date, p_account_id bigint)
RETURNS TABLE (user_email varchar, team_name varchar, id bigint, last_seen timestamp,
               subscription_date timestamp, deletion_date timestamp, docs_scanned integer,
               urls_scanned integer, text_scanned integer, total_scans integer, words integer,
               grade_level double precision, readability_score integer, readability_lix integer,
               long_sent_percent double precision, very_long_sent_percent double precision,
               total_long_sent_percent double precision, passive_voice_percent double precision,
               watch_word_hits integer, watch_word_percent double precision,
               insights_account_id bigint)
LANGUAGE sql STABLE AS $$
    SELECT NULL::varchar, t.team_name, t.origin_team_id,
           (SELECT max(v.scan_timestamp) FROM vw_insights_record v WHERE v.team_id = t.origin_team_id),
           t.creation_date, t.deletion_date,
           0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
           t.account_id
    FROM dim_team t
    WHERE t.account_id = p_account_id
      AND (t.deletion_date IS NULL OR t.deletion_date > p_from)
      AND (t.creation_date IS NULL OR date(t.creation_date) <= p_to)
      AND t.origin_team_id NOT IN (SELECT v.team_id FROM vw_insights_record v
                                   WHERE v.date_actual BETWEEN p_from AND p_to
                                     AND v.insights_account_id = p_account_id
                                     AND v.team_id IS NOT NULL)
$$;

-- Lookup rows matched by the fact_scan insert (descriptions from
-- InsightsRecordTransformationHelper; scan type ids as in InsightsService.getScanTypeNumbers:
-- 1-3 documents, 4 URL, 5 text, 6-8 e-mailed documents).
INSERT INTO dim_scan_type (id, description, is_doc, is_word_doc, is_pdf_doc, is_url, is_text, is_by_email) VALUES
    (1, 'file_other_scan', true, false, false, false, false, false),
    (2, 'file_doc_scan', true, true, false, false, false, false),
    (3, 'file_pdf_scan', true, false, true, false, false, false),
    (4, 'url_scan', false, false, false, true, false, false),
    (5, 'text_scan', false, false, false, false, true, false),
    (6, 'email_other_scan', true, false, false, false, false, true),
    (7, 'email_doc_scan', true, true, false, false, false, true),
    (8, 'email_pdf_scan', true, false, true, false, false, true);
SELECT setval('scan_type_id_seq', 8);

INSERT INTO dim_scan_source (id, description, is_web_app, is_email, is_add_in, is_unknown) VALUES
    (1, 'web_app', true, false, false, false),
    (2, 'add_in', false, false, true, false),
    (3, 'email', false, true, false, false),
    (4, 'unknown', false, false, false, true);
SELECT setval('scan_source_id_seq', 4);

-- RecordTransformationService passes product "vtReadability", matched in lower case.
INSERT INTO dim_product (product_name) VALUES ('vtreadability');

INSERT INTO dim_threshold_rating (rating) VALUES ('green'), ('yellow'), ('red');

-- One dim_date row per day, 2010-2050 (fact rows join on date_actual).
INSERT INTO dim_date (date_actual, epoch, day_suffix, day_name, day_of_week, day_of_month,
                      day_of_year, week_of_month, week_of_year, week_of_year_iso, month_name,
                      month_name_abbreviated, quarter_name, month_actual, quarter_actual,
                      year_actual, first_day_of_week, last_day_of_week, first_day_of_month,
                      last_day_of_month, first_day_of_quarter, last_day_of_quarter,
                      first_day_of_year, last_day_of_year, mmyyyy, mmddyyyy, weekend_indr)
SELECT d::date,
       extract(epoch FROM d)::bigint,
       to_char(d, 'fmDDth'),
       to_char(d, 'fmDay'),
       extract(isodow FROM d)::int,
       extract(day FROM d)::int,
       extract(doy FROM d)::int,
       to_char(d, 'W')::int,
       extract(week FROM d)::int,
       to_char(d, 'IYYY"-W"IW-') || extract(isodow FROM d)::int,
       to_char(d, 'fmMonth'),
       to_char(d, 'Mon'),
       CASE extract(quarter FROM d)::int WHEN 1 THEN 'First' WHEN 2 THEN 'Second' WHEN 3 THEN 'Third' ELSE 'Fourth' END,
       extract(month FROM d)::int,
       extract(quarter FROM d)::int,
       extract(year FROM d)::int,
       date_trunc('week', d)::date,
       (date_trunc('week', d) + interval '6 days')::date,
       date_trunc('month', d)::date,
       (date_trunc('month', d) + interval '1 month - 1 day')::date,
       date_trunc('quarter', d)::date,
       (date_trunc('quarter', d) + interval '3 months - 1 day')::date,
       date_trunc('year', d)::date,
       (date_trunc('year', d) + interval '1 year - 1 day')::date,
       to_char(d, 'MMYYYY'),
       to_char(d, 'MMDDYYYY'),
       extract(isodow FROM d) IN (6, 7)
FROM generate_series('2010-01-01'::date, '2050-12-31'::date, interval '1 day') AS d
ORDER BY d;
