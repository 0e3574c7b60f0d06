package br.si28.internetmouse.pairing

/**
 * Parser de URLs internetmouse://pair e internetmouse://lan.
 * Formato unificado: internetmouse://pair?fp=...&code=XXXX-XXXX
 *   Campos opcionais: host, port, name, pid, tok, sid, srv.
 * Formato legado: internetmouse://lan?host=...&port=...&fp=...&code=...&name=...
 */
