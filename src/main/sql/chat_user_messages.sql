-- The consultation chat's history, written by the chat server and read by DBManager.
CREATE TABLE IF NOT EXISTS chat_user_messages (
    idx INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    room INT NOT NULL,
    chatter VARCHAR(64) NOT NULL,
    admin TINYINT NOT NULL DEFAULT 0,
    date DATETIME NOT NULL,
    message TEXT NOT NULL,
    sex CHAR(1) NOT NULL DEFAULT '',
    nick VARCHAR(64) NOT NULL DEFAULT '',
    KEY room_idx (room, idx)
) DEFAULT CHARSET = utf8mb4;
